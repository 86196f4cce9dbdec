/*
 * Entry point that wires every Box API interface to one HTTP client and acts as that client's
 * request interceptor, response interceptor and error handler. Each request gets a Bearer header
 * built from the current token. A 401 that was sent with the current access token triggers a
 * blocking refresh under a lock shared by all instances. The new values are copied into the shared
 * token, listeners are notified, and the request is replayed with the new header. Error bodies are
 * parsed into BoxErrorException or BoxAuthException, and login runs through an Intent whose result
 * feeds onActivityResult.
 */
package com.welnelin.boxlibrary.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.welnelin.boxlibrary.model.BoxAuthException;
import com.welnelin.boxlibrary.model.BoxError;
import com.welnelin.boxlibrary.model.BoxErrorException;
import com.welnelin.boxlibrary.model.BoxToken;
import com.welnelin.boxlibrary.ui.BoxLoginActivity;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.RetrofitUtils;
import retrofit.client.Client;
import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.converter.Converter;

public class BoxClient implements BoxRetrofitClient.OnResponseInterceptor, ErrorHandler, RequestInterceptor {

    /**
     * Receives the same token object the client holds, after an in-place refresh or after a login
     * result.
     */
    public interface OnTokenRefreshListener {

        void onTokenRefreshed(BoxToken boxToken);
    }

    /**
     * Static, so only one thread refreshes at a time, even across several BoxClient instances; the
     * other threads wait here and then replay with the refreshed token.
     */
    private static final Object REFRESH_TOKEN_LOCK = new Object();

    /**
     * These executors and the converter are shared by all three adapters, so every instance's
     * async calls run on the same pools.
     */
    private static final Executor httpExecutor = RetrofitUtils.getDefaultHttpExecutor();
    private static final Executor callbackExecutor = RetrofitUtils.getDefaultCallbackExecutor();
    private static final Converter converter = RetrofitUtils.getDefaultConverter();

    /**
     * Mutated field by field during a refresh rather than replaced, so callers holding the result
     * of getToken see the new values.
     */
    private BoxToken boxToken;
    private String clientId;
    private String clientSecret;

    /**
     * Weak references let listeners be collected without unregistering; cleared ones are pruned on
     * the next notify. Adding and notifying hold this client's monitor, since a refresh notifies
     * from the HTTP thread.
     */
    private List<WeakReference<OnTokenRefreshListener>> tokenRefreshListeners = new LinkedList<WeakReference<OnTokenRefreshListener>>();

    private BoxFoldersApi boxFoldersApi;
    private BoxFilesApi boxFilesApi;
    private BoxEventsApi boxEventsApi;
    private BoxUsersApi boxUsersApi;
    private BoxUploadApi boxUploadsApi;
    private BoxAuthApi boxAuthApi;

    /**
     * The adapters are built first and the token is set last; a null token is allowed and simply
     * leaves requests without an Authorization header.
     */
    public BoxClient(String clientId, String clientSecret, BoxToken token) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;

        // One client is shared by every adapter, so every response from every API passes through
        // interceptResponse.
        Client client = new BoxRetrofitClient(this);

        // The folders, files, events and users interfaces all share this adapter and its endpoint.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(BoxFoldersApi.BASE_URL)
                .setRequestInterceptor(this)
                .setClient(client)
                .setErrorHandler(this)
                .setExecutors(httpExecutor, callbackExecutor).setConverter(converter)
                .build();
        boxFoldersApi = restAdapter.create(BoxFoldersApi.class);
        boxFilesApi = restAdapter.create(BoxFilesApi.class);
        boxEventsApi = restAdapter.create(BoxEventsApi.class);
        boxUsersApi = restAdapter.create(BoxUsersApi.class);

        // Uploads target a separate host, so they need their own adapter.
        restAdapter = new RestAdapter.Builder()
                .setEndpoint(BoxUploadApi.BASE_URL)
                .setRequestInterceptor(this)
                .setClient(client)
                .setErrorHandler(this)
                .setExecutors(httpExecutor, callbackExecutor).setConverter(converter)
                .build();
        boxUploadsApi = restAdapter.create(BoxUploadApi.class);

        // Token calls go through the same client and interceptors, so they too receive a Bearer
        // header whenever an access token is present.
        restAdapter = new RestAdapter.Builder()
                .setEndpoint(BoxAuthApi.BASE_URL)
                .setRequestInterceptor(this)
                .setClient(client)
                .setErrorHandler(this)
                .setExecutors(httpExecutor, callbackExecutor).setConverter(converter)
                .build();
        boxAuthApi = restAdapter.create(BoxAuthApi.class);

        restoreSession(token);
    }

    public BoxClient(String clientId, String clientSecret) {
        this(clientId, clientSecret, null);
    }

    /**
     * Synchronized on this client, matching notifyRefreshListeners, so a refresh on the HTTP
     * thread cannot race a registration.
     */
    public synchronized void addRefreshListener(OnTokenRefreshListener listener) {
        tokenRefreshListeners.add(new WeakReference<OnTokenRefreshListener>(listener));
    }

    /**
     * Replaces the reference without locking or notifying listeners; passing null logs the client
     * out.
     */
    public void restoreSession(BoxToken boxToken) {
        this.boxToken = boxToken;
    }

    /**
     * A token that carries an error, or that lacks either token string, counts as logged out.
     */
    public boolean isLoggedIn() {
        return boxToken != null && boxToken.error == null && boxToken.accessToken != null && boxToken.refreshToken != null;
    }

    @Override
    public void intercept(RequestFacade requestFacade) {
        // With no token or an empty access token, the request goes out without authentication.
        if (boxToken != null && !TextUtils.isEmpty(boxToken.accessToken)) {
            requestFacade.addHeader("Authorization", "Bearer " + boxToken.accessToken);
        }
    }

    @Override
    public Response interceptResponse(Client client, Request request, Response response) throws IOException {
        // Only a 401 is handled, and only while an access token exists; every other response is
        // returned unchanged.
        if (response != null && response.getStatus() == 401 && boxToken != null && boxToken.accessToken != null) {
            boolean shouldRefresh = false;

            // The header list is copied so the Authorization header can be swapped for the replay
            // without touching the original request.
            List<Header> headers = new LinkedList<Header>(request.getHeaders());

            log("Unauthorized. Will refresh or wait");
            long beforeWait = System.currentTimeMillis();

            synchronized (REFRESH_TOKEN_LOCK) {
                log("Waited " + (System.currentTimeMillis() - beforeWait) / 1000.0 + " seconds");
                Iterator<Header> iterator = headers.iterator();
                while (iterator.hasNext()) {
                    Header header = iterator.next();
                    if (header != null && "Authorization".equals(header.getName())) {
                        // If the header that was sent still matches the current token, this thread
                        // saw the stale token and must refresh. For example, threads A and B both
                        // send "Bearer x" and get 401; A refreshes to y, then B sees "Bearer x"
                        // differs from "Bearer y" and only replays.
                        if (header.getValue().equals("Bearer " + boxToken.accessToken)) {
                            shouldRefresh = true;
                        }

                        // Every Authorization header is removed, so the replay carries exactly the
                        // one added after the block.
                        iterator.remove();
                    }
                }

                log("Should refresh: " + shouldRefresh);
                if (shouldRefresh) {
                    BoxToken token;

                    try {
                        // The refresh runs synchronously through the auth adapter. On a
                        // RetrofitError or a BoxAuthException, the refresh call's own response is
                        // returned to the original caller and nothing is replayed.
                        token = refreshToken();
                    } catch (RetrofitError e) {
                        log("Got retrofit error while refreshing");
                        e.printStackTrace();
                        return e.getResponse();
                    } catch (BoxAuthException e) {
                        log("Catched boxauth exception");
                        e.retrofitError.printStackTrace();
                        return e.retrofitError.getResponse();
                    }

                    // If the call returned null, the old values stay in place, but listeners are
                    // still notified and the replay uses the old token.
                    if (token != null) {
                        boxToken.accessToken = token.accessToken;
                        boxToken.refreshToken = token.refreshToken;
                        boxToken.expiresIn = token.expiresIn;
                        boxToken.tokenType = token.tokenType;
                        boxToken.error = token.error;
                        boxToken.errorDescription = token.errorDescription;
                    }

                    notifyRefreshListeners();
                }

                // Built from the current token whether this thread refreshed it or another thread
                // did.
                headers.add(new Header("Authorization", "Bearer " + boxToken.accessToken));
            }

            log("Replaying request");
            // The client passed in is the BoxRetrofitClient, so the replayed response passes
            // through this method again.
            response = client.execute(new Request(request.getMethod(), request.getUrl(), headers, request.getBody()));
            log("Request replayed");
        }

        return response;
    }

    /**
     * A no-op, so all log messages are discarded.
     */
    private void log(String msg) {
    }

    /**
     * Cleared references and null entries are removed while iterating; each live listener is
     * called with the shared token on the calling thread.
     */
    private synchronized void notifyRefreshListeners() {
        for (Iterator<WeakReference<OnTokenRefreshListener>> iterator = tokenRefreshListeners.iterator(); iterator.hasNext(); ) {
            WeakReference<OnTokenRefreshListener> listenerWeakReference = iterator.next();
            OnTokenRefreshListener listener = listenerWeakReference != null ? listenerWeakReference.get() : null;
            if (listener == null) {
                iterator.remove();
            } else {
                listener.onTokenRefreshed(boxToken);
            }
        }
    }

    /**
     * Expects boxToken to be non-null; interceptResponse checks this before calling.
     */
    private BoxToken refreshToken() {
        return getAuthApi().refreshToken(BoxAuthApi.GRANT_TYPE_REFRESH, boxToken.refreshToken, clientId, clientSecret);
    }

    /**
     * Returns an Intent that starts {@link BoxLoginActivity}. Start it for a result and pass that result to
     * {@link BoxClient#onActivityResult(int, int, android.content.Intent)} to get the BoxToken.
     */
    public Intent login(Context context, String redirectUrl) {
        // The client credentials and redirect URL are passed to the login activity as extras under
        // these keys.
        Intent intent = new Intent(context, BoxLoginActivity.class);
        intent.putExtra("EXTRA_CLIENT_ID", clientId);
        intent.putExtra("EXTRA_CLIENT_SECRET", clientSecret);
        intent.putExtra("EXTRA_REDIRECT_URL", redirectUrl);

        return intent;
    }

    /**
     * requestCode is ignored. A RESULT_OK carrying no token extra stores null, which logs the
     * client out, and still notifies listeners.
     */
    public BoxToken onActivityResult(int requestCode, int resultCode, Intent data) {
        BoxToken token = null;

        if (data != null && resultCode == Activity.RESULT_OK) {
            token = data.getParcelableExtra("EXTRA_RESULT_TOKEN");
            restoreSession(token);
            notifyRefreshListeners();
        }

        return token;
    }

    public BoxAuthApi getAuthApi() {
        return boxAuthApi;
    }

    public BoxToken getToken() {
        return boxToken;
    }

    public BoxFoldersApi getFoldersApi() {
        return boxFoldersApi;
    }

    /**
     * Returns the same instance as getFoldersApi.
     */
    public BoxFoldersApi getFoldersManager() {
        return boxFoldersApi;
    }

    @Override
    public Throwable handleError(RetrofitError retrofitError) {
        Throwable t = retrofitError;

        try {
            String str = toBodyString(retrofitError);
            log("Error String = " + str);
            log("Error cause url: " + retrofitError.getUrl());

            Gson gson = new Gson();

            BoxError boxError = gson.fromJson(str, BoxError.class);
            if (boxError != null && boxError.type != null && "error".equals(boxError.type)) {
                t = new BoxErrorException(boxError, retrofitError);
            } else {
                BoxToken boxToken = gson.fromJson(str, BoxToken.class);
                if (boxToken != null && boxToken.errorDescription != null && boxToken.error != null) {
                    log("Box AUTH EXCEPTION!");
                    t = new BoxAuthException(boxToken, retrofitError);
                }
            }
        } catch (IOException | JsonParseException e) {
            // Read failures and bodies that are no JSON, such as an HTML error page, are
            // swallowed so the original RetrofitError is still returned.
            e.printStackTrace();
        }

        return t;
    }

    /**
     * The buffer is sized from the body's declared length and filled with a single read; the bytes
     * are decoded with the platform default charset. Returns null when there is no response or no
     * body.
     */
    private String toBodyString(RetrofitError retrofitError) throws IOException {
        String str = null;

        if (retrofitError != null && retrofitError.getResponse() != null && retrofitError.getResponse().getBody() != null) {
            InputStream is = retrofitError.getResponse().getBody().in();
            byte[] buffer = new byte[(int) retrofitError.getResponse().getBody().length()];
            is.read(buffer);
            str = new String(buffer);
            is.close();
        }

        return str;
    }

    public BoxFilesApi getFilesApi() {
        return boxFilesApi;
    }

    public BoxEventsApi getEventsApi() {
        return boxEventsApi;
    }

    public BoxUsersApi getUsersApi() {
        return boxUsersApi;
    }

    public BoxUploadApi getUploadApi() {
        return boxUploadsApi;
    }
}
