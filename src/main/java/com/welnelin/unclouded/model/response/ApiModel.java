package com.welnelin.unclouded.model.response;

import com.welnelin.unclouded.model.json.JsonWrapper;

import org.json.JSONObject;

/**
 * A Live API object, typed by what its JSON holds.
 */
public abstract class ApiModel extends JsonWrapper {

    public ApiModel(JSONObject json) {
        super(json);
    }

    /**
     * An error object becomes an ErrorResponse over its inner "error"; folders and albums are
     * ItemResponses; anything else with a type is a FileResponse. Null gives null.
     */
    public static ApiModel parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        // The checks run in order and the first match wins: an object with error is an error
        // whatever else it holds.
        if (json.has("error")) {
            JSONObject error = json.optJSONObject("error");
            // An error field that is not an object, e.g. a string, wraps the whole JSON instead.
            return new ErrorResponse(error != null ? error : json);
        }
        // Next, data, quota and access_token pick FolderResponse, QuotaResponse and
        // SessionResponse, in that order.
        if (json.has("data")) {
            return new FolderResponse(json);
        }
        if (json.has("quota")) {
            return new QuotaResponse(json);
        }
        if (json.has("access_token")) {
            return new SessionResponse(json);
        }
        // A missing type reads as an empty string, never null.
        String type = json.optString("type");
        if ("folder".equals(type) || "album".equals(type)) {
            return new ItemResponse(json);
        }
        // An object with no type and none of the keys above becomes a UserResponse.
        if (type.length() == 0) {
            return new UserResponse(json);
        }
        return new FileResponse(json);
    }

    public String getId() {
        // These getters give an empty string, not null, for a missing field.
        return json.optString("id");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getDate() {
        return json.optString("updated_time");
    }

    public String getType() {
        return json.optString("type");
    }

    /** The id of the parent folder. */
    public String getPath() {
        return json.optString("parent_id");
    }

    public boolean hasField(String name) {
        return json.has(name);
    }

    public long getLong(String name) {
        // Missing or non-numeric fields give 0.
        return json.optLong(name);
    }

    public int getInt(String name) {
        return json.optInt(name);
    }
}
