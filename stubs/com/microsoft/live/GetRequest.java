// Stand-in for the Live SDK for Android (never published to Maven): a GET call.
package com.microsoft.live;

import com.squareup.okhttp.OkHttpClient;

/**
 * Reads the object at a path.
 */
final class GetRequest extends ApiRequest {

    GetRequest(LiveConnectSession session, OkHttpClient httpClient, String path) {
        super(session, httpClient, path);
    }

    @Override
    public String getMethod() {
        return "GET";
    }
}
