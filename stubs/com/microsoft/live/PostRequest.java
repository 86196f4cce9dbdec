// Stand-in for the Live SDK for Android (never published to Maven): a POST call with a JSON body.
package com.microsoft.live;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;

/**
 * Creates an object (a folder) under the item at a path.
 */
public class PostRequest extends ApiRequest {

    private final JsonEntity entity;

    public PostRequest(LiveConnectSession session, OkHttpClient httpClient, String path, JsonEntity entity) {
        super(session, httpClient, path);
        LiveConnectUtils.assertNotNull(entity, "entity");
        this.entity = entity;
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    RequestBody getBody() {
        return entity.toRequestBody();
    }
}
