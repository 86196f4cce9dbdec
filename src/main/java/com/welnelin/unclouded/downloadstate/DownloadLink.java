/*
 * Mutable holder of a URL and a validity flag; the empty constructor leaves false and null.
 */
package com.welnelin.unclouded.downloadstate;

public final class DownloadLink {
    public boolean valid;
    public String url;

    public DownloadLink() {
    }

    public DownloadLink(boolean valid, String url) {
        this.valid = valid;
        this.url = url;
    }
}
