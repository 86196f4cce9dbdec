// Stand-in for the MEGA SDK's Java bindings (nz.mega.sdk; not served on Maven Central): the
// storage figures of an account, from the stand-in store's quota and usage.
package nz.mega.sdk;

/**
 * What MegaApiJava.getAccountDetails reports through MegaRequest.getMegaAccountDetails.
 */
public class MegaAccountDetails {

    private final long storageMax;
    private final long storageUsed;

    MegaAccountDetails(long storageMax, long storageUsed) {
        this.storageMax = storageMax;
        this.storageUsed = storageUsed;
    }

    /** The account's storage quota in bytes. */
    public long getStorageMax() {
        return storageMax;
    }

    /** Bytes used by the account's files. */
    public long getStorageUsed() {
        return storageUsed;
    }
}
