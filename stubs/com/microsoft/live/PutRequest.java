// Stand-in for the Live SDK for Android (never published to Maven): a PUT call with a JSON body.
package com.microsoft.live;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;

/**
 * Updates the item at a path (its name).
 */
public class PutRequest extends ApiRequest {

    private final JsonEntity entity;

    public PutRequest(LiveConnectSession session, OkHttpClient httpClient, String path, JsonEntity entity) {
        super(session, httpClient, path);
        LiveConnectUtils.assertNotNull(entity, "entity");
        this.entity = entity;
    }

    @Override
    public String getMethod() {
        return "PUT";
    }

    @Override
    RequestBody getBody() {
        return entity.toRequestBody();
    }
}
