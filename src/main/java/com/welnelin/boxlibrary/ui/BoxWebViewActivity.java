/*
 * Shows a web page and watches its navigation: once the page tries to load a URL starting with the
 * given redirect URI, that URL is returned as the result data with RESULT_OK and the activity
 * closes. Leaving by Back gives Android's default RESULT_CANCELED with no data.
 */
package com.welnelin.boxlibrary.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.welnelin.boxlibrary.R;

public class BoxWebViewActivity extends Activity {

    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_REDIRECT_URI = "extra_redirect_uri";

    private String mRedirectUri;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_login);


        mRedirectUri = getIntent().getStringExtra(EXTRA_REDIRECT_URI);
        String sourceUrl = getIntent().getStringExtra(EXTRA_URL);

        // Set up web view
        WebView webView = (WebView) findViewById(R.id.webview);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled so the loaded page's scripts can run.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                progressBar.setProgress(progress);
                // Progress runs from 0 to 100; the bar shows while loading and hides once a page
                // reports completion.
                if (progress >= 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Prefix match, so the redirect with any query, such as one carrying code, is
                // caught; mRedirectUri must not be null, since startsWith(null) throws. Returning
                // true keeps the WebView from loading the redirect itself.
                if (url.startsWith(mRedirectUri)) {
                    Intent data = new Intent();
                    data.setData(Uri.parse(url));
                    setResult(Activity.RESULT_OK, data);
                    finish();
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }


        });
        webView.loadUrl(sourceUrl);
    }
}
