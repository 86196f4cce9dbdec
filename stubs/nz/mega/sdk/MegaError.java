// Stand-in for the MEGA SDK's Java bindings (nz.mega.sdk, SWIG over a native library; not served
// on Maven Central): the result of a request or transfer, with MEGA's error codes.
package nz.mega.sdk;

/**
 * An error code and its text; API_OK (0) means success.
 */
public class MegaError {

    /**
     * The MEGA SDK has more codes than these, such as API_EAGAIN (-3). Any code without a constant
     * here gets "Unknown error".
     */
    public static final int API_OK = 0;
    public static final int API_EINTERNAL = -1;
    public static final int API_EARGS = -2;
    public static final int API_EFAILED = -5;
    public static final int API_ENOENT = -9;
    public static final int API_ECIRCULAR = -10;
    public static final int API_EACCESS = -11;
    public static final int API_EEXIST = -12;
    public static final int API_EINCOMPLETE = -13;
    public static final int API_ESID = -15;
    public static final int API_EOVERQUOTA = -17;
    public static final int API_EWRITE = -20;
    public static final int API_EREAD = -21;

    private final int errorCode;

    MegaError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return getErrorString(errorCode);
    }

    /** The text MEGA gives for an error code. */
    private static String getErrorString(int errorCode) {
        switch (errorCode) {
            case API_OK:
                return "No error";
            case API_EINTERNAL:
                return "Internal error";
            case API_EARGS:
                return "Invalid argument";
            case API_EFAILED:
                return "Failed permanently";
            case API_ENOENT:
                return "Not found";
            case API_ECIRCULAR:
                return "Circular linkage detected";
            case API_EACCESS:
                return "Access denied";
            case API_EEXIST:
                return "Already exists";
            case API_EINCOMPLETE:
                return "Incomplete";
            case API_ESID:
                return "Bad session ID";
            case API_EOVERQUOTA:
                return "Over quota";
            case API_EWRITE:
                return "Write error";
            case API_EREAD:
                return "Read error";
            default:
                return "Unknown error";
        }
    }

    @Override
    public String toString() {
        return getErrorString();
    }
}
