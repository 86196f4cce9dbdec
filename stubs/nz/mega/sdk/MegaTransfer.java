// Stand-in for the MEGA SDK's Java bindings (nz.mega.sdk; not served on Maven Central): a copy of
// the state of one upload or download, as a listener receives it.
package nz.mega.sdk;

/**
 * An upload or download; callbacks get a copy of its state at that moment, known by its tag.
 */
public class MegaTransfer {

    private final int tag;
    long nodeHandle;
    long totalBytes;
    long transferredBytes;
    volatile boolean cancelled;
    /** Whether MegaApiAndroid reports this transfer on the main thread. */
    boolean toMainThread;

    MegaTransfer(int tag, long nodeHandle) {
        this.tag = tag;
        this.nodeHandle = nodeHandle;
    }

    MegaTransfer copy() {
        MegaTransfer copy = new MegaTransfer(tag, nodeHandle);
        copy.totalBytes = totalBytes;
        copy.transferredBytes = transferredBytes;
        copy.cancelled = cancelled;
        return copy;
    }

    /** The number that tells this transfer apart from the others of the same API. */
    public int getTag() {
        return tag;
    }

    /** The node downloaded, or the node an upload made (once it has finished). */
    public long getNodeHandle() {
        return nodeHandle;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getTransferredBytes() {
        return transferredBytes;
    }
}
