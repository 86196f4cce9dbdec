// Stand-in for the Live SDK for Android (never published to Maven): a MOVE call with a JSON body.
package com.microsoft.live;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;

/**
 * Moves the item at a path to the folder named by the body's "destination".
 */
public class MoveRequest extends ApiRequest {

    private final JsonEntity entity;

    public MoveRequest(LiveConnectSession session, OkHttpClient httpClient, String path, JsonEntity entity) {
        super(session, httpClient, path);
        LiveConnectUtils.assertNotNull(entity, "entity");
        this.entity = entity;
    }

    @Override
    public String getMethod() {
        return "MOVE";
    }

    @Override
    RequestBody getBody() {
        return entity.toRequestBody();
    }
}
