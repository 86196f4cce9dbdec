/*
 * Runs the authorization-code login: it opens BoxWebViewActivity on the authorize URL, gets the
 * redirect URI back, reads its code query parameter and exchanges it for a BoxToken through
 * BoxClient. Success returns the token under RESULT_TOKEN with RESULT_OK; the failure and no-code
 * paths finish with RESULT_CANCELED. The launch intent is checked for a code first, so starting
 * this activity with a redirect URI skips the web view.
 */
package com.welnelin.boxlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.welnelin.boxlibrary.R;
import com.welnelin.boxlibrary.api.BoxClient;
import com.welnelin.boxlibrary.model.BoxToken;
import com.welnelin.boxlibrary.util.Hosts;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BoxLoginActivity extends Activity implements Callback<BoxToken> {

    /**
     * The same redirectUri goes into the authorize URL, the web view's redirect match and the
     * token request, so all three agree.
     */
    public static final String EXTRA_CLIENT_ID = "EXTRA_CLIENT_ID";
    public static final String EXTRA_CLIENT_SECRET = "EXTRA_CLIENT_SECRET";
    public static final String EXTRA_REDIRECT_URL = "EXTRA_REDIRECT_URL";

    public static final String RESULT_TOKEN = "EXTRA_RESULT_TOKEN";

    private String clientId;
    private String clientSecret;
    private String redirectUri;

    private static final int REQUEST_CODE = 23;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_box_login);

        clientId = getIntent().getStringExtra(EXTRA_CLIENT_ID);
        clientSecret = getIntent().getStringExtra(EXTRA_CLIENT_SECRET);
        redirectUri = getIntent().getStringExtra(EXTRA_REDIRECT_URL);

        // Only on first creation; after a recreation the earlier web view is still pending, and
        // starting it again would open a second login page.
        if (savedInstanceState == null) {
            Intent launchIntent = getIntent();
            boolean intentHandled = handleIntent(launchIntent);
            if (!intentHandled) {
                Intent intent = new Intent(this, BoxWebViewActivity.class);
                intent.putExtra(BoxWebViewActivity.EXTRA_URL, Hosts.url("https://app.box.com/api/oauth2/authorize?response_type=code&client_id=" + clientId + "&redirect_uri=" + redirectUri + "&state=security_token%3DKnhMJatFipTAnM0nHlZA"));
                intent.putExtra(BoxWebViewActivity.EXTRA_REDIRECT_URI, redirectUri);
                startActivityForResult(intent, REQUEST_CODE);
            }
        }
        // Default result, so Back or any finish without success reports RESULT_CANCELED; success
        // overwrites it.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On success the web view returns the redirect URI as data; on cancel data is null,
        // handleIntent returns false and this activity finishes as cancelled.
        if (requestCode == REQUEST_CODE) {
            boolean intentHandled = handleIntent(data);
            if (!intentHandled) {
                finish();
            }
        }
    }

    /**
     * Returns true only when the intent's data URI has a non-empty code parameter; a redirect
     * whose query holds code=abc starts the exchange with abc, and the activity stays open until
     * success or failure is called back.
     */
    private boolean handleIntent(Intent intent) {
        boolean intentHandled = false;
        if (intent != null) {
            log("Intent: " + intent + ", data: " + intent.getData());
            Uri data = intent.getData();
            if (data != null) {
                String code = data.getQueryParameter("code");
                if (!TextUtils.isEmpty(code)) {
                    intentHandled = true;
                    //Use box client
                    BoxClient client = new BoxClient(clientId, clientSecret);
                    client.getAuthApi().getAccessToken("authorization_code", code, clientId, clientSecret,
                            redirectUri, this);
                }
            }
        }
        return intentHandled;
    }

    //===============================================================================
    //========================= Callback to get token ===============================
    //===============================================================================

    private void log(String message) {
        //TODO log
    }

    /**
     * Passes the Parcelable token to the caller and closes.
     */
    @Override
    public void success(BoxToken token, Response response) {
        Intent intent = new Intent();
        intent.putExtra(RESULT_TOKEN, token);
        setResult(RESULT_OK, intent);
        log("onSuccess: " + token);
        finish();
    }

    /**
     * Any error from the exchange ends the login as cancelled, with no token in the result.
     */
    @Override
    public void failure(RetrofitError error) {
        error.printStackTrace();
        log("onError... " + error.getBody());
        log("onError... " + error.getMessage());
        log("onError..." + error.getResponse());

        Intent intent = new Intent();
        setResult(RESULT_CANCELED);
        finish();
    }
}
