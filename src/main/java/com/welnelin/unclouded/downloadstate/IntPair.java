/*
 * Immutable pair of int values; the constructor takes start before end.
 */
package com.welnelin.unclouded.downloadstate;

public final class IntPair {
    public final int end;
    public final int start;

    public IntPair(int start, int end) {
        this.end = end;
        this.start = start;
    }
}
