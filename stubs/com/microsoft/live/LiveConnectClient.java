// Stand-in for the Live SDK for Android (never published to Maven): a thin client of Live Connect v5.0
// (https://apis.live.net/v5.0/, reached through Hosts.url) with the session's bearer token.
package com.microsoft.live;

import com.squareup.okhttp.OkHttpClient;

import java.io.InputStream;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Makes REST calls for a session, refreshing its token first when it has expired. Calls the server
 * refuses come back as a result holding an "error" object; calls that get no JSON answer throw.
 */
public class LiveConnectClient {

    private final LiveConnectSession session;
    private final OkHttpClient httpClient;

    public LiveConnectClient(LiveConnectSession session) {
        LiveConnectUtils.assertNotNull(session, "session");
        this.session = session;
        this.httpClient = new OkHttpClient();
    }

    public LiveConnectSession getSession() {
        return session;
    }

    /** The HTTP client the requests of this client are sent with. */
    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    /** Reads the object at a path such as "me", "me/skydrive" or "{id}/files". */
    public LiveOperation get(String path) throws LiveOperationException {
        assertValidPath(path);
        return execute(new GetRequest(session, httpClient, path));
    }

    /** Uploads a stream of unknown length as a file of the folder at a path. */
    public LiveOperation upload(String path, String filename, InputStream file, OverwriteOption overwrite)
            throws LiveOperationException {
        assertValidPath(path);
        return execute(createUploadRequest(path, filename, file, -1, overwrite));
    }

    /** The request that uploads a stream of the given length as a file of the folder at a path. */
    public UploadRequest createUploadRequest(String path, String filename, InputStream file, long length,
                                             OverwriteOption overwrite) {
        return new UploadRequest(session, httpClient, path, filename, file, length, overwrite);
    }

    /** Sends a request, after refreshing an expired access token. */
    public LiveOperation execute(ApiRequest request) throws LiveOperationException {
        if (session.isExpired() && session.getRefreshToken() != null) {
            try {
                session.refresh();
            } catch (LiveAuthException e) {
                throw new LiveOperationException("The session could not be refreshed: " + e.getMessage(), e);
            }
        }
        return new LiveOperation(request.execute());
    }

    public static void assertValidPath(String path) {
        LiveConnectUtils.assertNotNullOrEmpty(path, "path");
    }

    /** A path relative to https://apis.live.net/v5.0/, not a URL. */
    public static void assertValidRelativePath(String path) {
        assertValidPath(path);
        String lower = path.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            throw new IllegalArgumentException("Input parameter 'path' is invalid. 'path' must be a relative path.");
        }
    }

    public static JsonEntity createJsonEntity(JSONObject body) {
        return new JsonEntity(body);
    }

    public static JSONObject createJsonBody(String key, String value) {
        return new JSONObject(Collections.singletonMap(key, value));
    }
}
