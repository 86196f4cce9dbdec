// Stand-in for the Dropbox Android SDK v1 (not served on Maven Central): a thin client of the stand-in server.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.welnelin.boxlibrary.util.Hosts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The HTTP calls behind DropboxAPI and AndroidAuthSession.
 */
public final class RESTUtility {

    private RESTUtility() {
    }

    /**
     * "https://host/version/target?params", passed through Hosts.url. The segments of the target
     * path are percent-encoded; params alternate names and values, null values are left out.
     */
    public static String buildURL(String host, int apiVersion, String target, String[] params) {
        StringBuilder url = new StringBuilder("https://").append(host).append('/').append(apiVersion);
        for (String segment : target.split("/", -1)) {
            if (url.charAt(url.length() - 1) != '/') {
                url.append('/');
            }
            url.append(encode(segment));
        }
        String query = encodeForm(params);
        if (!query.isEmpty()) {
            url.append('?').append(query);
        }
        // Unlike the SDK's buildURL, the finished address goes through Hosts.url before it is
        // returned.
        return Hosts.url(url.toString());
    }

    /** Opens a connection; authorization is the Authorization header, or null for none. */
    public static HttpURLConnection open(String method, String url, String authorization)
            throws DropboxIOException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(120000);
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            return connection;
        } catch (IOException e) {
            throw new DropboxIOException(e);
        }
    }

    /** Makes a call with an optional form body and returns its JSON answer. */
    public static JsonElement request(String method, String url, String[] form, String authorization)
            throws DropboxException {
        HttpURLConnection connection = open(method, url, authorization);
        try {
            if (form != null) {
                byte[] body = encodeForm(form).getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            check(connection);
            return readJson(connection);
        } catch (IOException e) {
            throw new DropboxIOException(e);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Throws for an error answer: DropboxUnlinkedException for 401, DropboxServerException with
     * the status and the JSON "error" text for any other status from 300 up.
     */
    public static void check(HttpURLConnection connection) throws DropboxException {
        int status;
        try {
            status = connection.getResponseCode();
        } catch (IOException e) {
            throw new DropboxIOException(e);
        }
        if (status < 300) {
            return;
        }
        String reason = null;
        try {
            InputStream error = connection.getErrorStream();
            JsonElement body = error == null ? null : parse(readText(error));
            if (body != null && body.isJsonObject() && body.getAsJsonObject().has("error")) {
                reason = body.getAsJsonObject().get("error").getAsString();
            }
        } catch (IOException | DropboxException e) {
            // the status alone tells what went wrong
        }
        if (status == 401) {
            throw new DropboxUnlinkedException(reason);
        }
        throw new DropboxServerException(status, reason);
    }

    /** The JSON answer of a successful call. */
    public static JsonElement readJson(HttpURLConnection connection) throws IOException, DropboxException {
        return parse(readText(connection.getInputStream()));
    }

    /** Parses a JSON text, turning a malformed one into a DropboxException. */
    private static JsonElement parse(String text) throws DropboxException {
        try {
            return new JsonParser().parse(text);
        } catch (JsonParseException e) {
            throw new DropboxException("bad answer: " + text, e);
        }
    }

    /** The named member as a string, or null when it is missing or JSON null. */
    public static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** Copies a stream, telling the listener (if any) at most once per its interval. */
    static long copy(InputStream in, OutputStream out, long total, ProgressListener listener)
            throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        long toldBytes = 0;
        long toldAt = System.currentTimeMillis();
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            done += n;
            long now = System.currentTimeMillis();
            if (listener != null && now - toldAt >= listener.progressInterval()) {
                listener.onProgress(done, total);
                toldBytes = done;
                toldAt = now;
            }
        }
        if (listener != null && toldBytes != done) {
            listener.onProgress(done, total);
        }
        return done;
    }

    /** "a=1&b=2" from alternating names and values; null values are left out. */
    private static String encodeForm(String[] params) {
        StringBuilder form = new StringBuilder();
        for (int i = 0; params != null && i + 1 < params.length; i += 2) {
            if (params[i + 1] != null) {
                form.append(form.length() == 0 ? "" : "&")
                        .append(encode(params[i])).append('=').append(encode(params[i + 1]));
            }
        }
        return form.toString();
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(in, out, -1, null);
        } finally {
            in.close();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
