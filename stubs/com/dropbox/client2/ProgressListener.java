// Stand-in for the Dropbox Android SDK v1 (not served on Maven Central): a thin client of the stand-in server.
package com.dropbox.client2;

/**
 * Told how far an upload or download has got.
 */
public abstract class ProgressListener {

    /** Called with the bytes transferred so far and the total, at most once per interval. */
    public abstract void onProgress(long bytes, long total);

    /** The least time in milliseconds between two onProgress calls. */
    public long progressInterval() {
        return 500;
    }
}
