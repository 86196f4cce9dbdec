package com.welnelin.unclouded.model;

/**
 * Describes an HTTP request: URL, optional headers, content type and body.
 */
public final class HttpRequest {
    /**
     * Public mutable fields; a provider fills only the ones its request needs.
     */
    public String url;
    public Pair[] headers;
    public String contentType;
    public String body;

    public HttpRequest() { }

    /**
     * Headers are kept as given, so passing a single null leaves headers null rather than an empty
     * array.
     */
    public HttpRequest(String url, Pair... headers) {
        this.headers = headers;
        this.url = url;
    }

    public HttpRequest(String url, String contentType, String body) {
        this.url = url;
        this.body = body;
        this.contentType = contentType;
    }
}
