/*
 * A serializable record pairing an index with a timestamp, score and version, plus a comparator
 * that sorts entries newest first.
 */
package com.welnelin.unclouded.data;

import java.io.Serializable;
import java.util.Comparator;

public final class TimedEntry implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized entries readable while the field set stays
     * compatible.
     */
    private static final long serialVersionUID = -4521531693994582052L;

    public TimedEntry() { }

    /**
     * Leaves score at 0.0f.
     */
    public TimedEntry(int index, long timestamp, int version) {
        this.index = index;
        this.timestamp = timestamp;
        this.version = version;
    }
    public int index;
    public long timestamp;
    public float score;
    public int version;

    public static final class ByTimestampDescComparator implements Comparator {
        @Override
        public final int compare(Object obj, Object obj1) {
            // A raw Comparator: an argument that is not a TimedEntry throws ClassCastException
            // here. For example, a=100 and b=200 give 1, so the 100 entry sorts after.
            TimedEntry a = (TimedEntry) obj;
            TimedEntry b = (TimedEntry) obj1;
            // Newer first; equal timestamps compare as 0.
            return Long.compare(b.timestamp, a.timestamp);
        }
    }

}
