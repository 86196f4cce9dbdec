/*
 * Loads the page named by extra_url in a web view with JavaScript turned on and watches each
 * navigation. The first URL starting with the extra_redirect prefix ends the activity. It returns
 * that URL's code query parameter as the code extra, with RESULT_OK, or with RESULT_CANCELED when
 * the parameter is missing.
 */
package com.welnelin.unclouded.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welnelin.unclouded.R;

/**
 * Google's sign-in page in a web view, for devices without Play services; returns the
 * authorization code of the redirect as the "code" extra.
 */
public class DriveLoginActivity extends Activity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_login);
        // Both extras must be present; a missing redirect makes startsWith throw on the first
        // navigation.
        final String redirectUri = getIntent().getStringExtra("extra_redirect");

        WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A prefix match, so the redirect URI followed by any query string is caught
                // before it loads.
                if (url.startsWith(redirectUri)) {
                    String code = Uri.parse(url).getQueryParameter("code");
                    // Leaving with the back button instead gives the default RESULT_CANCELED with
                    // no intent.
                    setResult(code != null ? RESULT_OK : RESULT_CANCELED, new Intent().putExtra("code", code));
                    finish();
                    return true;
                }
                // Every other URL loads in the web view as usual.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("extra_url"));
    }
}
