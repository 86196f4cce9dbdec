// Stand-in for the Live SDK for Android (never published to Maven): a JSON request body.
package com.microsoft.live;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import org.json.JSONObject;

/**
 * A JSON object sent as the body of a POST, PUT or MOVE.
 */
public class JsonEntity {

    static final MediaType CONTENT_TYPE = MediaType.parse("application/json; charset=UTF-8");

    private final JSONObject body;

    JsonEntity(JSONObject body) {
        this.body = body;
    }

    RequestBody toRequestBody() {
        return RequestBody.create(CONTENT_TYPE, body.toString());
    }
}
