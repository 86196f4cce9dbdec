/*
 * Holds one listed file or folder with its name, path, size, time, type and child count, and is
 * serializable as a whole. Identity rests on the id alone: equals and hashCode ignore every other
 * field.
 */
package com.welnelin.unclouded.data;

import com.welnelin.unclouded.util.FormatUtils;

import java.io.Serializable;

public final class FileEntry implements Serializable {

    /**
     * Values for sortOrder, which holds the trashed state.
     */
    public static int notTrashed = 0;
    public static int trashedExplicitly = 1;
    public static int trashedByLabel = 2;

    public int sortOrder;
    public String name;
    public String path;
    public long size;
    public long timestamp;
    public int fileType;
    public int childCount;
    public boolean isFolder;
    public String id;

    public float progress;

    public int depth;

    @Override
    public String toString() {
        // Each entry's text ends with a newline, so entries joined together appear one per line;
        // the child count is printed only for folders.
        return "" + (isFolder ? "[Folder]" : "") + name + ": " + FormatUtils.formatBytes(size) + ", ts: "
                + timestamp + (isFolder ? ", count: " + childCount : "") + "(id=" + id + ")\n";
    }

    private static final long serialVersionUID = 4850451235684175639L;

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Two entries with the same id, or both with a null id, are equal and hash alike even if
        // name, path or size differ, so a set keeps only one of them.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FileEntry other = (FileEntry) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

}
