// Stand-in for the MEGA SDK's Java bindings (nz.mega.sdk; not served on Maven Central): the
// callbacks of one request.
package nz.mega.sdk;

/**
 * Receives the progress and result of a request started with this listener.
 */
public interface MegaRequestListenerInterface {

    void onRequestStart(MegaApiJava api, MegaRequest request);

    void onRequestUpdate(MegaApiJava api, MegaRequest request);

    /** The request is done; error code API_OK means it succeeded. */
    void onRequestFinish(MegaApiJava api, MegaRequest request, MegaError e);

    void onRequestTemporaryError(MegaApiJava api, MegaRequest request, MegaError e);
}
