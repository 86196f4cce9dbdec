package com.welnelin.unclouded.ui.lastmodified;

/**
 * Bounds of a time frame in seconds, both exclusive: start < lastModified < end.
 */
public final class TimeFrameRange {

    public final long start;
    public final long end;

    public TimeFrameRange(TimeFrame frame) {
        // This is in seconds, the same unit as the frame lengths.
        long now = System.currentTimeMillis() / 1000;
        if (frame == TimeFrame.OLDER) {
            start = Long.MIN_VALUE;
            end = now - TimeFrame.YEAR.seconds;
        } else {
            start = now - frame.seconds;
            // The + 1 keeps a file modified in this very second inside the exclusive end.
            end = now + 1;
        }
    }
}
