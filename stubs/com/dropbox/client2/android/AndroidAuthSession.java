// Stand-in for the Dropbox Android SDK v1 (not served on Maven Central): a thin client of the stand-in server.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;

/**
 * The app's key and the user's access token. Sign-in is not rebuilt: starting it only records
 * that it was started; the browser step is the stand-in server's authorize page, asked when the
 * app checks for the result, and finishing it trades the page's code for a token.
 */
public class AndroidAuthSession {

    /** The app key of a sign-in that was started and not finished yet, for this process. */
    private static AppKeyPair pendingApp;
    /** The code the authorize page gave for the pending sign-in, once asked. */
    private static String pendingCode;

    private final AppKeyPair appKeyPair;
    private String oauth2AccessToken;
    private AccessTokenPair accessTokenPair;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        if (appKeyPair == null) {
            throw new IllegalArgumentException("appKeyPair is null");
        }
        this.appKeyPair = appKeyPair;
    }

    public AppKeyPair getAppKeyPair() {
        return appKeyPair;
    }

    public void setOAuth2AccessToken(String token) {
        oauth2AccessToken = token;
        accessTokenPair = null;
    }

    /** The OAuth 2 token, or null if the session has none. */
    public String getOAuth2AccessToken() {
        return oauth2AccessToken;
    }

    public void setAccessTokenPair(AccessTokenPair pair) {
        accessTokenPair = pair;
        oauth2AccessToken = null;
    }

    /** The OAuth 1 token pair, or null if the session has none. */
    public AccessTokenPair getAccessTokenPair() {
        return accessTokenPair;
    }

    /** Starts the sign-in; the real SDK opens the browser here. */
    public void startOAuth2Authentication(Context context) {
        synchronized (AndroidAuthSession.class) {
            pendingApp = appKeyPair;
            pendingCode = null;
        }
    }

    /**
     * Whether a started sign-in got through the browser step: the authorize page redirected back
     * with a code.
     */
    public boolean authenticationSuccessful() {
        synchronized (AndroidAuthSession.class) {
            if (pendingApp != null && pendingCode == null) {
                // Unlike the SDK, which reads the result the auth activity left behind, this makes
                // a blocking HTTP call while holding the class lock.
                pendingCode = authorize(pendingApp);
            }
            return pendingCode != null;
        }
    }

    /**
     * Trades the code of a successful sign-in for an OAuth 2 token, which the session keeps, and
     * returns the user's id. Throws IllegalStateException when there is no such sign-in or the
     * token endpoint refuses the code.
     */
    public String finishAuthentication() throws IllegalStateException {
        String code;
        AppKeyPair app;
        synchronized (AndroidAuthSession.class) {
            if (!authenticationSuccessful()) {
                throw new IllegalStateException("no sign-in to finish");
            }
            code = pendingCode;
            app = pendingApp;
            pendingApp = null;
            pendingCode = null;
        }
        try {
            String url = RESTUtility.buildURL(DropboxAPI.SERVER, DropboxAPI.VERSION, "/oauth2/token", null);
            JsonObject token = RESTUtility.request("POST", url, new String[] {"grant_type",
                    "authorization_code", "code", code, "client_id", app.key, "client_secret", app.secret,
                    "redirect_uri", redirectUri(app)}, null).getAsJsonObject();
            setOAuth2AccessToken(RESTUtility.string(token, "access_token"));
            return RESTUtility.string(token, "uid");
        } catch (DropboxException | RuntimeException e) {
            throw new IllegalStateException("sign-in failed", e);
        }
    }

    /** Asks the authorize page and returns the code of its redirect, or null. */
    private static String authorize(AppKeyPair app) {
        String url = RESTUtility.buildURL("www.dropbox.com", DropboxAPI.VERSION, "/oauth2/authorize",
                new String[] {"response_type", "code", "client_id", app.key,
                    "redirect_uri", redirectUri(app)});
        HttpURLConnection connection = null;
        try {
            connection = RESTUtility.open("GET", url, null);
            connection.setInstanceFollowRedirects(false);
            String location = connection.getResponseCode() / 100 == 3
                    ? connection.getHeaderField("Location") : null;
            int query = location == null ? -1 : location.indexOf('?');
            for (String pair : query < 0 ? new String[0] : location.substring(query + 1).split("&")) {
                if (pair.startsWith("code=")) {
                    return URLDecoder.decode(pair.substring("code=".length()), "UTF-8");
                }
            }
            return null;
        } catch (DropboxException | IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String redirectUri(AppKeyPair app) {
        return "db-" + app.key + "://1/connect";
    }
}
