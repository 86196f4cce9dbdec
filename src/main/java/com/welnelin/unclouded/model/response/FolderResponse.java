/*
 * Hands its JSON object unchanged to ApiModel and defines nothing more.
 */
package com.welnelin.unclouded.model.response;

import org.json.JSONObject;

public final class FolderResponse extends ApiModel {
    public FolderResponse(JSONObject json) {
        super(json);
    }
}
