/*
 * Puts a WebView and a hidden container into one FrameLayout and switches between them when a page
 * shows content full screen. The chrome client moves the page's custom view into the container and
 * hides the web view. It reverses this when the page or the host calls hideCustomView. mCustomView
 * is the shared state: it is non-null exactly while full-screen content is showing.
 */
package com.talvatix.mnewsapp.video;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * Web view that can show a page's video full screen. It sits in its own layout, together with
 * a container for the full-screen view; the activity shows getLayout().
 */
public class HTML5WebView extends WebView {

    private FrameLayout mLayout;
    private FrameLayout mCustomViewContainer;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private MyWebChromeClient mWebChromeClient;

    public HTML5WebView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mLayout = new FrameLayout(context);

        mCustomViewContainer = new FrameLayout(context);
        // Starts GONE, so only the web view shows until a page asks for full screen.
        mCustomViewContainer.setVisibility(View.GONE);

        mLayout.addView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the web view, so the container draws on top of it when visible.
        mLayout.addView(mCustomViewContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        WebSettings s = getSettings();
        s.setJavaScriptEnabled(true);

        mWebChromeClient = new MyWebChromeClient();
        setWebChromeClient(mWebChromeClient);

        // Keep redirects inside this view instead of opening the browser
        setWebViewClient(new WebViewClient());
    }

    public FrameLayout getLayout() {
        return mLayout;
    }

    /**
     * True while full-screen content is showing; a host can then call hideCustomView to return to
     * the page.
     */
    public boolean inCustomView() {
        return mCustomView != null;
    }

    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }

    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one full-screen view at a time
            if (mCustomView != null) {
                // A second view is turned down by reporting it hidden at once, so the view already
                // shown stays.
                callback.onCustomViewHidden();
                return;
            }

            HTML5WebView.this.setVisibility(View.GONE);
            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onHideCustomView() {
            // The early return lets hideCustomView be called at any time, even when nothing is
            // full screen.
            if (mCustomView == null) {
                return;
            }

            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            // Cleared before the page's callback runs, so inCustomView is already false if the
            // page asks for full screen again.
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);
            mCustomViewCallback.onCustomViewHidden();

            HTML5WebView.this.setVisibility(View.VISIBLE);
        }
    }
}
