// Stand-in for the Live SDK for Android (never published to Maven): one REST call to Live Connect v5.0, a thin
// client of the stand-in server.
package com.microsoft.live;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.welnelin.boxlibrary.util.Hosts;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call on a path of https://apis.live.net/v5.0/ (or an absolute URL) with the session's bearer
 * token. Like the SDK, it asks the server to answer redirects and errors as JSON with status 200,
 * and sends methods HTTP clients can't (MOVE) as a POST with a method query parameter.
 */
public abstract class ApiRequest {

    static final String API_URL = "https://apis.live.net/v5.0/";

    final LiveConnectSession session;
    final OkHttpClient httpClient;
    final String path;

    ApiRequest(LiveConnectSession session, OkHttpClient httpClient, String path) {
        LiveConnectUtils.assertNotNull(session, "session");
        LiveConnectUtils.assertNotNull(httpClient, "httpClient");
        LiveConnectUtils.assertNotNullOrEmpty(path, "path");
        this.session = session;
        this.httpClient = httpClient;
        this.path = path;
    }

    /** The HTTP method: GET, POST, PUT, MOVE or DELETE. */
    public abstract String getMethod();

    /** The body to send, or null. */
    RequestBody getBody() {
        return null;
    }

    JSONObject execute() throws LiveOperationException {
        return send(getMethod(), path, getBody());
    }

    /** Sends the call and reads its JSON answer; an empty answer gives an empty object. */
    final JSONObject send(String method, String pathOrUrl, RequestBody body) throws LiveOperationException {
        String url = pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")
                ? pathOrUrl : API_URL + pathOrUrl.replaceFirst("^/+", "");
        // Unlike the SDK, the address goes through Hosts.url before the suppress parameters are
        // added.
        url = Hosts.url(url) + (url.contains("?") ? "&" : "?") + "suppress_response_codes=true&suppress_redirects=true";
        String httpMethod = method;
        if (!"GET".equals(method) && !"POST".equals(method) && !"PUT".equals(method) && !"DELETE".equals(method)) {
            url += "&method=" + method;
            httpMethod = "POST";
        }
        if (body == null && ("POST".equals(httpMethod) || "PUT".equals(httpMethod))) {
            body = RequestBody.create(null, new byte[0]);
        }
        Request.Builder request = new Request.Builder().url(url).method(httpMethod, body);
        if (session.getAccessToken() != null) {
            request.header("Authorization", "Bearer " + session.getAccessToken());
        }
        String text;
        try {
            Response response = httpClient.newCall(request.build()).execute();
            text = response.body().string();
        } catch (IOException e) {
            throw new LiveOperationException("An error occurred while communicating with the server: " + e.getMessage(), e);
        }
        try {
            return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            throw new LiveOperationException("The server's response was not valid JSON.", e);
        }
    }
}
