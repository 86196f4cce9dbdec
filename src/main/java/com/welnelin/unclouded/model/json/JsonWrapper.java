/*
 * Holds a JSONObject, asserted non-null, in a public final field.
 */
package com.welnelin.unclouded.model.json;

import org.json.JSONObject;

public class JsonWrapper {
    public final JSONObject json;

    public JsonWrapper(JSONObject json) {
        assert (json != null);
        this.json = json;
    }
}
