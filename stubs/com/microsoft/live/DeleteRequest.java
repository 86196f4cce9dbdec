// Stand-in for the Live SDK for Android (never published to Maven): a DELETE call.
package com.microsoft.live;

import com.squareup.okhttp.OkHttpClient;

/**
 * Deletes the item at a path.
 */
public class DeleteRequest extends ApiRequest {

    public DeleteRequest(LiveConnectSession session, OkHttpClient httpClient, String path) {
        super(session, httpClient, path);
    }

    @Override
    public String getMethod() {
        return "DELETE";
    }
}
