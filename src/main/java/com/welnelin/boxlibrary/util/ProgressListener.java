package com.welnelin.boxlibrary.util;

/**
 * Told how many bytes of a transfer have moved so far.
 */
public interface ProgressListener {
    /**
     * numBytes only grows; totalBytes is the total its creator passed in.
     */
    void onProgressChanged(long numBytes, long totalBytes);
}
