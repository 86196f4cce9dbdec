package com.welnelin.boxlibrary.util;

/**
 * Where the cloud services are reached: their own hosts, or, when the system property
 * unclouded.standin names a local server (such as http://127.0.0.1:8080), that server, with the
 * host as the first path segment.
 */
public final class Hosts {

    private Hosts() {
    }

    public static String url(String url) {
        String standIn = System.getProperty("unclouded.standin");
        // http and other schemes pass through unchanged even when the property is set.
        if (standIn == null || !url.startsWith("https://")) {
            return url;
        }
        return standIn + "/" + url.substring("https://".length());
    }
}
