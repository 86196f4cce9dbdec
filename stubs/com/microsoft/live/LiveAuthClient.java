// Stand-in for the Live SDK for Android (never published to Maven): sign-in. Sign-in is not rebuilt: no
// page is shown, the stand-in server's token endpoint hands out the token of the configured account.
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.welnelin.boxlibrary.util.Hosts;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs a user in for a client id and scopes. The authorization code is the account, taken from
 * the system property unclouded.standin.account ("user" if unset), and is swapped for tokens at
 * https://login.live.com/oauth20_token.srf.
 */
public class LiveAuthClient {

    static final String TOKEN_URL = "https://login.live.com/oauth20_token.srf";
    static final String REDIRECT_URI = "https://login.live.com/oauth20_desktop.srf";
    private static final OkHttpClient HTTP = new OkHttpClient();

    private final LiveConnectSession session;

    public LiveAuthClient(Context context, String clientId) {
        LiveConnectUtils.assertNotNullOrEmpty(clientId, "clientId");
        this.session = new LiveConnectSession(clientId);
    }

    /**
     * Signs in on a background thread; the listener is called on the main thread with
     * CONNECTED and the session, or with the error.
     */
    public void login(Activity activity, Iterable<String> scopes, final LiveAuthListener listener, final Object userState) {
        LiveConnectUtils.assertNotNull(listener, "listener");
        StringBuilder scope = new StringBuilder();
        if (scopes != null) {
            for (String s : scopes) {
                scope.append(scope.length() == 0 ? "" : " ").append(s);
            }
        }
        // Unlike the SDK, no sign-in page is shown in the activity; the code comes from this
        // system property instead.
        final String code = System.getProperty("unclouded.standin.account", "user");
        final String requested = scope.toString();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    requestToken(session, "authorization_code", "code", code, requested);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAuthComplete(LiveStatus.CONNECTED, session, userState);
                        }
                    });
                } catch (final LiveAuthException e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAuthError(e, userState);
                        }
                    });
                }
            }
        }, "LiveAuthClient.login").start();
    }

    /** Asks the token endpoint for tokens with one grant and puts them into the session. */
    static void requestToken(LiveConnectSession session, String grantType, String name, String value,
                             String scope) throws LiveAuthException {
        if (value == null || value.isEmpty()) {
            throw new LiveAuthException("invalid_request", "The request has no " + name + ".");
        }
        FormEncodingBuilder form = new FormEncodingBuilder()
                .add("client_id", session.getClientId())
                .add("grant_type", grantType)
                .add(name, value)
                .add("redirect_uri", REDIRECT_URI);
        if (scope != null && !scope.isEmpty()) {
            form.add("scope", scope);
        }
        Request request = new Request.Builder().url(Hosts.url(TOKEN_URL)).post(form.build()).build();
        JSONObject response;
        try {
            Response answer = HTTP.newCall(request).execute();
            response = new JSONObject(answer.body().string());
        } catch (IOException | JSONException e) {
            throw new LiveAuthException("An error occurred while communicating with the server: " + e.getMessage(), e);
        }
        if (response.has("error")) {
            throw new LiveAuthException(response.optString("error"), response.optString("error_description"));
        }
        session.loadFromOAuthResponse(response);
    }
}
