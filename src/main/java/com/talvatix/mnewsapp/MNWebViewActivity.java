/*
 * Shows an HTML string from the launching intent in a WebView and resolves its relative links
 * against a base URL from the same intent. onCreate reads both extras, finds the WebView, allows
 * third-party cookies where the platform supports it, installs a client that lets the WebView load
 * every link itself, and then calls showHtml. Entry and back navigation use mirrored slide
 * animations.
 */
package com.talvatix.mnewsapp;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MNWebViewActivity extends MNAppCompatActivity {
    private static final String TAG = MNWebViewActivity.class.getSimpleName();

    protected WebView webView;

    /**
     * Intent extra keys the caller must use. A missing extra reaches showHtml as null.
     */
    public static final String EXTRA_HTML =
            "com.talvatix.mnewsapp.extrahtml";
    public static final String BASE_URL =
            "com.talvatix.mnewsapp.extrabaseurl";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);
        overridePendingTransition(R.anim.pull_in_bottom, R.anim.push_out_top);

        String baseUrl = getIntent().getStringExtra(BASE_URL);
        String html = getIntent().getStringExtra(EXTRA_HTML);

        webView = findViewById(R.id.web_view);

        // setAcceptThirdPartyCookies exists only from API 21, so older devices keep the WebView's
        // default cookie policy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        webView.setWebViewClient(new MNWebViewClient());
        showHtml(baseUrl, html);
    }

    /**
     * Turns JavaScript on before loading, so scripts in the supplied HTML run. It may be called
     * again to replace the page in the same WebView.
     */
    public void showHtml(String baseUrl, String html) {
        WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so this reverse animation replaces the default one for the closing
        // transition.
        overridePendingTransition(R.anim.pull_in_top, R.anim.push_out_bottom);
    }

    private class MNWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("facebook.com")) {
                Log.d(TAG, "I should trap it here!");
            }
            return false;
        }
    }
}
