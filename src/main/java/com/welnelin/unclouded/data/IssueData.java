package com.welnelin.unclouded.data;

import java.util.List;

/**
 * One group of duplicate files, same title and size; every field may be null or zero until filled.
 */
public final class IssueData {

    public String title;
    public String parent;
    public List<FileEntry> files;
    public String id;
    public int fileType;
    public int fileCount;
    public long totalSize;

}
