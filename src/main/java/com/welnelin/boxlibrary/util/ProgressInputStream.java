/*
 * Wraps a stream so that each read or skip that moves bytes adds them to a running count and
 * passes that count, with a fixed expected total, to an optional listener. The three overrides all
 * funnel into progress, which holds the only changing state.
 */
package com.welnelin.boxlibrary.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read from a stream and reports them, with the expected total, to a listener.
 */
public class ProgressInputStream extends FilterInputStream {

    private final ProgressListener listener;
    /**
     * Passed on unchanged, so TypedStream reports -1 here when no size was set.
     */
    private final long total;
    private long numBytes;

    public ProgressInputStream(InputStream in, ProgressListener listener, long total) {
        super(in);
        this.listener = listener;
        this.total = total;
    }

    public ProgressInputStream(InputStream in, long total, ProgressListener listener) {
        this(in, listener, total);
    }

    @Override
    public int read() throws IOException {
        // At end of stream (-1) nothing is counted.
        int b = super.read();
        if (b != -1) {
            progress(1);
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        // FilterInputStream.read(byte[]) calls this overload, so a whole-array read is counted
        // once, here; zero-byte and end-of-stream reads add nothing.
        int n = super.read(buffer, offset, count);
        if (n > 0) {
            progress(n);
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipped bytes count as progress too, since they are consumed from the source.
        long skipped = super.skip(n);
        if (skipped > 0) {
            progress(skipped);
        }
        return skipped;
    }

    private void progress(long n) {
        numBytes += n;
        if (listener != null) {
            listener.onProgressChanged(numBytes, total);
        }
    }
}
