// Stand-in for the Live SDK for Android (never published to Maven): the tokens of a signed-in user.
package com.microsoft.live;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * The access token, refresh token, expiry and scopes of a signed-in user. Listeners hear of every
 * change, such as a refreshed token.
 */
public class LiveConnectSession {

    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private final String clientId;
    private String accessToken;
    private String refreshToken;
    private String tokenType;
    private Date expiresIn;
    private Set<String> scopes = Collections.emptySet();

    LiveConnectSession(String clientId) {
        this.clientId = clientId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    /** When the access token expires, or null if unknown. */
    public Date getExpiresIn() {
        return expiresIn == null ? null : new Date(expiresIn.getTime());
    }

    public Iterable<String> getScopes() {
        return scopes;
    }

    /** Whether the access token has expired (or will within a few seconds). */
    public boolean isExpired() {
        return expiresIn != null && System.currentTimeMillis() + 3000 >= expiresIn.getTime();
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changes.addPropertyChangeListener(listener);
    }

    String getClientId() {
        return clientId;
    }

    void setAccessToken(String value) {
        String old = accessToken;
        accessToken = value;
        changes.firePropertyChange("accessToken", old, value);
    }

    void setRefreshToken(String value) {
        String old = refreshToken;
        refreshToken = value;
        changes.firePropertyChange("refreshToken", old, value);
    }

    void setTokenType(String value) {
        String old = tokenType;
        tokenType = value;
        changes.firePropertyChange("tokenType", old, value);
    }

    void setExpiresIn(Date value) {
        Date old = expiresIn;
        expiresIn = value == null ? null : new Date(value.getTime());
        changes.firePropertyChange("expiresIn", old, value);
    }

    void setScopes(Iterable<String> value) {
        Set<String> old = scopes;
        Set<String> copy = new HashSet<>();
        if (value != null) {
            for (String scope : value) {
                copy.add(scope);
            }
        }
        scopes = Collections.unmodifiableSet(copy);
        changes.firePropertyChange("scopes", old, scopes);
    }

    /** Takes the fields of an OAuth token response; the ones it lacks are kept. */
    void loadFromOAuthResponse(JSONObject response) {
        setAccessToken(response.optString("access_token", accessToken));
        setTokenType(response.optString("token_type", tokenType));
        if (response.has("refresh_token")) {
            setRefreshToken(response.optString("refresh_token"));
        }
        if (response.has("expires_in")) {
            setExpiresIn(new Date(System.currentTimeMillis() + response.optLong("expires_in") * 1000));
        }
        if (response.has("scope")) {
            setScopes(Arrays.asList(response.optString("scope").trim().split("[ ,]+")));
        }
    }

    /** Swaps the refresh token for a new access token. */
    void refresh() throws LiveAuthException {
        LiveAuthClient.requestToken(this, "refresh_token", "refresh_token", refreshToken, null);
    }
}
