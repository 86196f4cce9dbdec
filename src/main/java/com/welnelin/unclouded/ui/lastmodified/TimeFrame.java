package com.welnelin.unclouded.ui.lastmodified;

/**
 * Periods of the last-modified screen, each reaching back from now; OLDER is everything before a
 * year ago.
 */
public enum TimeFrame {
    DAY(24 * 60 * 60),
    WEEK(7 * 24 * 60 * 60),
    MONTH(30 * 24 * 60 * 60),
    /**
     * A month counts as 30 days and a year as 365 days, which is 31,536,000 seconds.
     */
    YEAR(365 * 24 * 60 * 60),
    /**
     * OLDER has no length; TimeFrameRange ends it where YEAR starts.
     */
    OLDER(0);

    /** Length of the period in seconds. */
    public final long seconds;

    TimeFrame(long seconds) {
        this.seconds = seconds;
    }
}
