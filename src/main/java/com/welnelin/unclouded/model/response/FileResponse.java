/*
 * Passes its JSON object straight to ApiModel and adds no members.
 */
package com.welnelin.unclouded.model.response;

import org.json.JSONObject;

public final class FileResponse extends ApiModel {
    public FileResponse(JSONObject json) {
        super(json);
    }
}
