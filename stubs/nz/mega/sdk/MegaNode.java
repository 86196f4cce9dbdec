// Stand-in for the MEGA SDK's Java bindings (nz.mega.sdk; not served on Maven Central): a copy of
// one file or folder of the stand-in store, as it was when the node was made.
package nz.mega.sdk;

/**
 * A file or folder; its handle is the store item's id as a number.
 */
public class MegaNode {

    public static final int TYPE_FILE = 0;
    public static final int TYPE_FOLDER = 1;
    public static final int TYPE_ROOT = 2;

    private final long handle;
    private final long parentHandle;
    private final String name;
    private final int type;
    private final long size;
    private final long creationTime;
    private final long modificationTime;
    private final boolean removed;

    MegaNode(long handle, long parentHandle, String name, int type, long size, long creationTime,
            long modificationTime, boolean removed) {
        this.handle = handle;
        this.parentHandle = parentHandle;
        this.name = name;
        this.type = type;
        this.size = size;
        this.creationTime = creationTime;
        this.modificationTime = modificationTime;
        this.removed = removed;
    }

    public long getHandle() {
        return handle;
    }

    /** The handle in MEGA's 8-character base64 form. */
    public String getBase64Handle() {
        return MegaApiJava.handleToBase64(handle);
    }

    /**
     * Package-private here, unlike the SDK, where getParentHandle is public.
     */
    long getParentHandle() {
        return parentHandle;
    }

    public String getName() {
        return name;
    }

    /** TYPE_FILE, TYPE_FOLDER or TYPE_ROOT. */
    public int getType() {
        return type;
    }

    /** Bytes of a file; 0 for folders. */
    public long getSize() {
        return size;
    }

    /** In seconds since the epoch. */
    public long getCreationTime() {
        return creationTime;
    }

    /** In seconds since the epoch. */
    public long getModificationTime() {
        return modificationTime;
    }

    /** Whether this node, as reported to a global listener, was removed. */
    public boolean isRemoved() {
        return removed;
    }

    MegaNode asRemoved() {
        return new MegaNode(handle, parentHandle, name, type, size, creationTime, modificationTime, true);
    }

    @Override
    public String toString() {
        return "MegaNode[" + getBase64Handle() + " " + name + "]";
    }
}
