// Stand-in for the Live SDK for Android (never published to Maven): the answer to one REST call.
package com.microsoft.live;

import org.json.JSONObject;

/**
 * The JSON a REST call was answered with.
 */
public class LiveOperation {

    private final JSONObject result;

    LiveOperation(JSONObject result) {
        this.result = result;
    }

    /** The answer; an "error" object when the server refused the call, empty when it sent no body. */
    public JSONObject getResult() {
        return result;
    }
}
