package com.welnelin.unclouded.model;

/**
 * A link to an item: URL, optional headers, a web page URL to show instead, and MIME type.
 */
public final class HttpRequest {
    /**
     * Public mutable fields; a provider fills only the ones its request needs.
     */
    public String url;
    public Pair[] headers;
    public String webUrl;
    public String mimeType;

    public HttpRequest() { }

    /**
     * Headers are kept as given, so passing a single null leaves headers null rather than an empty
     * array.
     */
    public HttpRequest(String url, Pair... headers) {
        this.headers = headers;
        this.url = url;
    }

    public HttpRequest(String url, String webUrl, String mimeType) {
        this.url = url;
        this.mimeType = mimeType;
        this.webUrl = webUrl;
    }
}
