// Stand-in for the MEGA SDK's Java bindings (nz.mega.sdk; not served on Maven Central): the
// callbacks of uploads and downloads.
package nz.mega.sdk;

/**
 * Receives the progress and result of a transfer (or of every transfer, when added with
 * MegaApiJava.addTransferListener).
 */
public interface MegaTransferListenerInterface {

    void onTransferStart(MegaApiJava api, MegaTransfer transfer);

    /** The transfer is done; error code API_OK means it succeeded. */
    void onTransferFinish(MegaApiJava api, MegaTransfer transfer, MegaError e);

    void onTransferUpdate(MegaApiJava api, MegaTransfer transfer);

    void onTransferTemporaryError(MegaApiJava api, MegaTransfer transfer, MegaError e);

    /** Streaming downloads only; this stand-in never calls it. */
    boolean onTransferData(MegaApiJava api, MegaTransfer transfer, byte[] buffer);
}
