// Stand-in for the MEGA SDK's Java bindings (nz.mega.sdk; not served on Maven Central): one
// asynchronous request and what it answered.
package nz.mega.sdk;

/**
 * The type and parameters of a request, and its results once it has finished.
 */
public class MegaRequest {

    public static final int TYPE_LOGIN = 0;
    public static final int TYPE_CREATE_FOLDER = 1;
    public static final int TYPE_MOVE = 2;
    public static final int TYPE_RENAME = 4;
    public static final int TYPE_REMOVE = 5;
    public static final int TYPE_EXPORT = 8;
    public static final int TYPE_FETCH_NODES = 9;
    public static final int TYPE_ACCOUNT_DETAILS = 10;
    public static final int TYPE_LOGOUT = 13;
    public static final int TYPE_GET_ATTR_FILE = 15;

    private final int type;
    long nodeHandle = MegaApiJava.INVALID_HANDLE;
    String link;
    volatile long totalBytes;
    volatile long transferredBytes;
    MegaAccountDetails accountDetails;
    /** Whether MegaApiAndroid reports this request on the main thread. */
    boolean toMainThread;

    MegaRequest(int type) {
        this.type = type;
    }

    /** One of the TYPE_ constants. */
    public int getType() {
        return type;
    }

    /** The node acted on; for a new folder, its handle once created. */
    public long getNodeHandle() {
        return nodeHandle;
    }

    /** The public link made by exportNode. */
    public String getLink() {
        return link;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getTransferredBytes() {
        return transferredBytes;
    }

    /** The result of getAccountDetails. */
    public MegaAccountDetails getMegaAccountDetails() {
        return accountDetails;
    }
}
