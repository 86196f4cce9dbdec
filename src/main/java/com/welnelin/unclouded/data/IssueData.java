package com.welnelin.unclouded.data;

import java.util.List;

/**
 * Plain holder; every field may be null or zero until filled.
 */
public final class IssueData {

    public String title;
    public String description;
    public List<FileEntry> comments;
    public String status;
    public int likeCount;
    public int commentCount;
    public long timestamp;

}
