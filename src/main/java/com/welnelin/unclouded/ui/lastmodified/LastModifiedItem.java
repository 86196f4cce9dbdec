package com.welnelin.unclouded.ui.lastmodified;

/**
 * Summary of one time frame: the size and number of the files modified in it.
 */
public final class LastModifiedItem {
    /**
     * The frame this row sums up; its label comes from getLabel.
     */
    public TimeFrame timeFrame;
    public long size;
    public int fileCount;
}
