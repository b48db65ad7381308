/*
 * Shows the posts passed in the launching intent as full-screen pages swiped horizontally,
 * starting at the given position. Each page selection restarts a two-second Timer; if the page is
 * still current when it fires, the post is marked read in the database and an analytics event is
 * logged from the timer thread. Ads are hidden for subscribed, admin or ad-free users. Otherwise a
 * banner or native ad is loaded, along with a time-limited interstitial that back navigation
 * shows. The pushed-story receiver is registered only between onResume and onPause, and subclasses
 * supply showPushedStory and getStoryFromServer.
 */
package com.talvatix.mnewsapp;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.talvatix.mnewsapp.pull.MNFetchStoriesService;
import com.talvatix.mnewsapp.push.MNFirebaseMessagingService;
import com.talvatix.mnewsapp.push.MNPushedStoryReceiver;
import com.talvatix.mnewsapp.push.MNPushedStoryReceiverActivity;
import com.talvatix.mnewsapp.utils.MNSettings;
import com.talrafen.app.data.Post;
import com.talrafen.app.data.PostsDatabase;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class MNStoryDetailActivity extends FragmentActivity implements MNPushedStoryReceiverActivity {
    public static final String ARG_LOADER_URI = "args_loader_uri";
    public static final String ARG_PROJECTION = "args_projection";
    public static final String ARG_SELECTION = "args_selection";
    public static final String ARG_SELECTION_ARGS = "args_selection_args";
    public static final String ARG_SORT_ORDER = "args_sort_order";

    public static final String ARG_POSITION = "args_post_position";
    public static final String ARG_CATEGORY_TITLE = "args_category_title";

    public static final String ARG_STORY_ID = "story_id";
    private static final String TAG = MNStoryDetailActivity.class.getSimpleName();
    private static final int STORY_CURSOR = 2;

    /**
     * Filled from the "POSTS" extra; page positions index this list directly, both for creating
     * pages and for marking posts read.
     */
    protected List<Post> mPosts;
    protected String mCategoryTitle;
    protected String mSortOrder;
    protected String[] mProjection;
    protected String mSelection;
    protected String[] mSelectionArgs;
    protected String mSid;
    protected ProgressDialog mProgressDialog;
    protected ScreenSlidePagerAdapter mViewPagerAdapter;
    protected ViewPager2 mPager;
    MNSettings mSettings;
    /**
     * Position whose post the pending timer marks read; it is written on the main thread and read
     * on the timer thread.
     */
    int mCurrentPagePosition;
    /**
     * A fresh Timer is created for each page, since a cancelled java.util.Timer cannot schedule
     * again.
     */
    Timer mRefreshTimer;
    MarkStoryTimerTask markStoryTask;
    private InterstitialAd mInterstitialAd;
    private AdView bannerAdView;
    private NativeExpressAdView nativeAdView;

    private MNPushedStoryReceiver pushedStoryReceiver;
    protected Uri mLoaderUri;

    protected LoaderManager mManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Set fullscreen because on some devices, navigation bar cannot be hidden
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Set the slide-in transition
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);

        mSettings = new MNSettings(this);
        pushedStoryReceiver = new MNPushedStoryReceiver(this);

        int positionNo = 0;
        // A missing extras bundle makes these calls throw; the exception is caught and logged,
        // leaving positionNo at 0.
        Bundle extras = getIntent().getExtras();
        try {
            mPosts = extras.getParcelableArrayList("POSTS");
            mCategoryTitle = extras.getString(ARG_CATEGORY_TITLE);
            mSid = extras.getString(ARG_STORY_ID);
            positionNo = extras.getInt(ARG_POSITION);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setContentView(R.layout.activity_story_screenslide);
        mViewPagerAdapter = getPagerAdapter();

        mPager = findViewById(R.id.pager);
        mPager.setAdapter(mViewPagerAdapter);
        mPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        // Keeps two pages on each side of the current one created.
        mPager.setOffscreenPageLimit(2);
        RecyclerView pagerRecyclerView = RecyclerViewUtils.getRecyclerView(mPager);
        RecyclerViewUtils.enforceSingleScrollDirection(pagerRecyclerView);
        // Each new page cancels the previous task and its timer, so a post is marked read only
        // after two seconds in view; swiping away sooner drops the pending mark.
        mPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                Log.e(TAG, "onPageSelected - " + String.valueOf(position));
                Log.e(TAG, "   Post ID: " + mPosts.get(position).getSid() + " => '" + mPosts.get(position).getTitle() + "'");
                if (markStoryTask != null) {
                    markStoryTask.cancel();
                    mRefreshTimer.cancel();
                }
                markStoryTask = new MarkStoryTimerTask();
                mRefreshTimer = new Timer();
                mCurrentPagePosition = position;
                mRefreshTimer.schedule(markStoryTask, 2000);
            }
        });

        // Jumps to the opened post without a scroll animation.
        mPager.setCurrentItem(positionNo, false);

        if (mSettings.inNightMode()) {
            mPager.setBackgroundColor(ContextCompat.getColor(MNStoryDetailActivity.this, R.color.color_black));
            mPager.getRootView().setBackgroundColor(ContextCompat.getColor(MNStoryDetailActivity.this, R.color.color_black));
        }
        loadAds();
    }

    /**
     * Protected so a subclass can return its own adapter; onCreate calls it before the pager is
     * looked up.
     */
    protected ScreenSlidePagerAdapter getPagerAdapter() {
        return new ScreenSlidePagerAdapter(this);
    }

    protected void loadAds() {
        bannerAdView = findViewById(R.id.adView);
        nativeAdView = findViewById(R.id.nativeAdView);
        // Subscription, admin user or the hide-ads setting hides both ad views and skips the
        // interstitial, leaving mInterstitialAd null. Otherwise the banner is preferred, and the
        // native view loads only when the layout has no banner.
        if (mSettings.isSubscribed() || mSettings.isAdminUser() || mSettings.hideAds()) {
            if (bannerAdView != null) {
                bannerAdView.setVisibility(View.GONE);
            }
            if (nativeAdView != null) {
                nativeAdView.setVisibility(View.GONE);
            }
        } else {
            if (bannerAdView != null) {
                bannerAdView.setVisibility(View.VISIBLE);
                final AdRequest adRequest = new AdRequest.Builder()
                        .build();
                bannerAdView.loadAd(adRequest);
            } else if (nativeAdView != null) {
                final AdRequest adRequest = new AdRequest.Builder()
                        .build();
                nativeAdView.loadAd(adRequest);
            }
            // Create the InterstitialAd and set the adUnitId.
            mInterstitialAd = new InterstitialAd(this);
            // Defined in res/values/strings.xml
            mInterstitialAd.setAdUnitId(getResources().getString(R.string.ad_unit_id_interstitial));
            requestNewInterstitial();
        }
    }

    @Override
    public void onResume() {
        // Registered before super.onResume and unregistered in onPause, so the receiver is active
        // only while the screen is in the foreground.
        registerReceiver(pushedStoryReceiver, new IntentFilter(MNFirebaseMessagingService.PUSH_MESSAGE_RECEIVED_ACTION));
        super.onResume();
    }

    public abstract void getStoryFromServer(String pushedSid);

    @Override
    public void onPause() {
        unregisterReceiver(pushedStoryReceiver);
        super.onPause();
    }

    @Override
    public abstract void showPushedStory(String pushedSid);

    private class MarkStoryTimerTask extends TimerTask {

        @Override
        public void run() {
            markPostAsRead(true);
        }
    }

    // Handler for received Intents carrying a fetched pushed story
    protected BroadcastReceiver mStoryFetchedMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The progress dialog is dismissed first, even when the broadcast carries no pushed
            // story id; a null id shows nothing.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            String psid = intent.getStringExtra(MNFetchStoriesService.EXTRA_PUSHED_SID);
            if (psid != null) {
                showPushedStory(psid);
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The page is left: it is marked read only if it was in view for 2 seconds
        if (markStoryTask != null) {
            markStoryTask.cancel();
            mRefreshTimer.cancel();
        }
        // Show interstitial if not subscribed

        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.setAdListener(new AdListener() {
                public void onAdClosed() {
                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                }
            });
            mInterstitialAd.show();
        } else {
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        }
    }

    private void requestNewInterstitial() {
        // Converts the resource value from minutes to seconds, so 5 gives 300, and loads a new
        // interstitial only when timeOkForActionWithKey allows it for that interval under the
        // shared key.
        int secondsBetweenInterstitials = getResources().getInteger(R.integer.minutes_between_interstitials) * 60;
        if (mSettings.timeOkForActionWithKey("com.talvatix.mnewsapp.last_interstitial", secondsBetweenInterstitials, true)) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mInterstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Runs on the Timer thread, so the database write is off the main thread. It reads the post at
     * mCurrentPagePosition, sets its read flag and logs a SELECT_ITEM event with the post id and
     * title.
     */
    private void markPostAsRead(boolean isRead) {
        Log.d(TAG, "   Marking " + mPosts.get(mCurrentPagePosition).getSid() + " as read");
        String postId = mPosts.get(mCurrentPagePosition).getSid();
        PostsDatabase.getInstance(MNStoryDetailActivity.this).postDao().setPostRead(postId);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, postId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, mPosts.get(mCurrentPagePosition).getTitle());
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_ITEM, bundle);
    }

    public void markPostAsFavourite(boolean isLiking, String sid) {
        Log.d(TAG, "Setting postId " + mSid + " as favorite? " + isLiking);
        // The favourite state is stored as 1 for liked and 0 otherwise for the given sid, written
        // on a new thread.
        final int flag = isLiking ? 1 : 0;
        new Thread(() -> {
            PostsDatabase.getInstance(this).postDao().setPostFavourite(flag, sid);
        }).start();
    }

    /**
     * Pager adapter that creates one story page per post
     */
    public class ScreenSlidePagerAdapter extends FragmentStateAdapter {

        public ScreenSlidePagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        @Override
        public int getItemCount() {
            // Inner class bound to this activity, so the page count comes straight from mPosts.
            return mPosts.size();
        }

        @Override
        public Fragment createFragment(int position) {
            // Each page fragment is built from the post at that position.
            return StoryPageFragment.create(mPosts.get(position));
        }
    }
}
