/*
 * Plays a Vimeo video full screen in an HTML5WebView, building its URL from the "videoId" intent
 * extra, and forwards the Activity lifecycle to that web view. Its state is saved to and restored
 * from the Bundle, playback is paused in onStop and resumed in onStart, and the view is destroyed
 * along with the Activity.
 */
package com.talvatix.mnewsapp.video;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class PlayerActivity extends Activity {
    HTML5WebView mWebView;
    private static final String TAG = "FMTT.PlayerActivity";
    private String videoId = "";

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            videoId = extras.getString("videoId");
        }
        // Both window calls come before setContentView, since Android rejects requestWindowFeature
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);        
        
        mWebView = new HTML5WebView(this);

        /*
         * Restore the saved web view state instead of loading the video again
         */
        if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        } else {
            String url = "http://player.vimeo.com/video/" + videoId + "?autoplay=1";
            mWebView.loadUrl(url);
            
        }

        setContentView(mWebView.getLayout());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged() called");
        super.onConfigurationChanged(newConfig);
        // Sets the same mWebView's layout as content again after a configuration change, so the
        // existing view is kept and not rebuilt.
        setContentView(mWebView.getLayout());
    }

    /**
     * Keeps the web view state across re-creation of the Activity.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        mWebView.saveState(savedInstanceState);
    }

    /**
     * Stops loading the page and pauses the video when the Activity stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Pausing here and resuming in onStart ties playback to whether the Activity is visible.
        mWebView.stopLoading();
        mWebView.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        mWebView.onResume();
    }

    @Override
    public void onDestroy() {
        // The web view is destroyed before the Activity's own teardown in super.onDestroy runs.
        mWebView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        /*
         * The back button leaves the fullscreen custom view first, if one is shown.
         */
        boolean override = keyCode == KeyEvent.KEYCODE_BACK
                && mWebView.inCustomView();

        if (override) {
            mWebView.hideCustomView();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
