// App helper that the app kept in the Live SDK's package (not part of the SDK): writes a session
// to a JSON string (access token, refresh token, expiry, scopes) and reads it back.
package com.microsoft.live;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored form of a LiveConnectSession:
 * {"access_token", "refresh_token", "token_type", "expires_at" (ms since 1970), "scopes": [...]}.
 */
public final class LiveSessionSerializer {

    private LiveSessionSerializer() {
    }

    public static String serialize(LiveConnectSession session) {
        try {
            JSONObject json = new JSONObject();
            json.put("access_token", session.getAccessToken());
            json.put("refresh_token", session.getRefreshToken());
            json.put("token_type", session.getTokenType());
            if (session.getExpiresIn() != null) {
                json.put("expires_at", session.getExpiresIn().getTime());
            }
            JSONArray scopes = new JSONArray();
            for (String scope : session.getScopes()) {
                scopes.put(scope);
            }
            json.put("scopes", scopes);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Puts a serialised session into a session; a null, empty or unreadable text changes nothing. */
    public static void restore(LiveConnectSession session, String serialized) {
        if (serialized == null || serialized.isEmpty()) {
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(serialized);
        } catch (JSONException e) {
            return;
        }
        session.setAccessToken(json.isNull("access_token") ? null : json.optString("access_token"));
        session.setRefreshToken(json.isNull("refresh_token") ? null : json.optString("refresh_token"));
        session.setTokenType(json.isNull("token_type") ? null : json.optString("token_type"));
        session.setExpiresIn(json.has("expires_at") ? new Date(json.optLong("expires_at")) : null);
        List<String> scopes = new ArrayList<>();
        JSONArray array = json.optJSONArray("scopes");
        for (int i = 0; array != null && i < array.length(); i++) {
            scopes.add(array.optString(i));
        }
        session.setScopes(scopes);
    }
}
