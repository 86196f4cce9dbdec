/*
 * Wraps an error reply's JSON; getMessage reads "message", giving an empty string when it is
 * absent.
 */
package com.welnelin.unclouded.model.response;

import org.json.JSONObject;

public final class ErrorResponse extends ApiModel {
    public ErrorResponse(JSONObject json) {
        super(json);
    }

    public final String getMessage() {
        return json.optString("message");
    }
}
