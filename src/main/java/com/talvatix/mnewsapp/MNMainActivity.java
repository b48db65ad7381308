/*
 * Hosts the main news screen: a tabbed ViewPager of sections, a navigation drawer and a button
 * that offers a store upgrade. onCreate deletes stale stories, resets the stored sections after a
 * version change and waits for a local "seccat_updated" broadcast. Only after that broadcast
 * arrives are the pager and tabs built and content updates allowed on resume. Each resume and each
 * new intent collects a story id from a deep link, the stored last pushed id or the intent extras.
 * onResume then opens that story from the local database or asks the server for it. Most content
 * steps are empty protected methods here that a subclass can override.
 */
package com.talvatix.mnewsapp;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.talvatix.mnewsapp.inapp.MNSubscriptionManager;
import com.talvatix.mnewsapp.push.MNFirebaseMessagingService;
import com.talvatix.mnewsapp.push.MNPushedStoryReceiver;
import com.talvatix.mnewsapp.push.MNPushedStoryReceiverActivity;
import com.talvatix.mnewsapp.setup.SectionsAndCategories;
import com.talvatix.mnewsapp.utils.MNSettings;
import com.talrafen.app.data.Post;
import com.talrafen.app.data.PostsDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MNMainActivity extends MNAppCompatActivity implements MNPushedStoryReceiverActivity {
    private static final String TAG = MNMainActivity.class.getSimpleName();
    protected DrawerLayout mDrawerLayout;
    protected MNSubscriptionManager subscriptionManager;
    protected ViewPager mViewPager;
    protected int mLastSectionId;
    protected boolean mViewPagerDone = false;
    protected MNPushedStoryReceiver pushedStoryReceiver;
    protected FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Never null once checkPushedMessages has run, since every branch turns null into an empty
     * string; empty means no pushed story is pending.
     */
    protected String pushedSid = "";
    protected String pushedUrl = "";
    protected MNSettings mSettings;
    protected SectionsAndCategories mSeccats;
    /**
     * Stays false until the sections update broadcast arrives; until then onResume skips
     * updateContent.
     */
    private boolean readyToUpdateContent = false;
    /**
     * Evaluates to 86,400 and is passed as the interval to timeOkForActionWithKey, the same method
     * the detail screen feeds minutes multiplied by 60, so it is one day if that interval is read
     * in seconds.
     */
    private static final int TIME_BETWEEN_DB_CLEANUP = 24 * 60 * 60;

    // Handler for received Intents for the "seccat_updated" event
    private BroadcastReceiver mSeccatsMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String message = intent.getStringExtra("message");
            // Acts only when the "message" extra equals "seccat_updated". It unregisters itself
            // first so the pager and tabs are built once per activity, then runs any pending data
            // migration, and only then enables content updates.
            if (message.equals("seccat_updated")) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(mSeccatsMessageReceiver);
                if (mSettings.isOldDataPresent()) {
                    migrateData();
                }
                readyToUpdateContent = true;
                updateContent();
                if (mViewPager != null) {
                    setupViewPager(mViewPager);
                }
                // Scrollable mode lets many sections fit, and attaching to the pager makes each
                // tab take its title from the adapter's getPageTitle.
                TabLayout tabs = findViewById(R.id.tabs);
                tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
                tabs.setupWithViewPager(mViewPager);

                // With the custom font flag set, each tab gets its own TextView showing the title
                // in upper case at 16 sp in the typeface from getCustomTypeface. The text ends in
                // the tab title color because that color is set last. Tabs or titles that are null
                // are skipped.
                if (getResources().getBoolean(R.bool.use_custom_font)) {
                    Typeface typeface = getCustomTypeface();
                    for (int i = 0, max = tabs.getTabCount(); i < max; i++) {
                        TabLayout.Tab tab = tabs.getTabAt(i);
                        if (tab == null) {
                            continue;
                        }
                        CharSequence titlex = tab.getText();
                        if (titlex == null) {
                            continue;
                        }
                        String title = titlex.toString().toUpperCase();
                        TextView tabTextView = new TextView(getApplicationContext());
                        tabTextView.setTextColor(ContextCompat.getColor(context, R.color.color_accent));
                        tabTextView.setText(title);
                        tabTextView.setTextSize(16);
                        tabTextView.setTextColor(ContextCompat.getColor(context, R.color.color_tabtitle));
                        tabTextView.setTypeface(typeface);
                        tab.setCustomView(tabTextView);
                    }
                }
            }
        }
    };

    /**
     * Does nothing here; onCreate calls it right after the update receiver is registered and after
     * any version reset.
     */
    protected void setupSectionAndCategories() {
    }

    /**
     * Does nothing here; it is called once when sections are first ready and again on every later
     * resume.
     */
    protected void updateContent() {
    }

    /**
     * Returns null unless overridden; it is used only when the use_custom_font flag is set.
     */
    protected Typeface getCustomTypeface() {
        return null;
    }

    /**
     * Returns an empty string here, which checkPushedMessages treats as no story id in the link.
     */
    protected String getStoryIdFromLink(String link) {
        return "";
    }

    /**
     * Does nothing here; onResume posts it to the main thread when a pushed story is not in the
     * local database.
     */
    protected void getStoryFromServer(String pushedSid) {

    }

    /**
     * Does nothing here; the sections receiver runs it only while settings report old data
     * present.
     */
    protected void migrateData() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set fullscreen because on some devices,
        // navigation bar cannot be hidden
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Log.d(TAG, "Creating activity...");

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Runs before mSettings is assigned, so deleteOldStories creates its own settings object,
        // which the assignment below then replaces.
        deleteOldStories();

        mSettings = new MNSettings(this);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        pushedStoryReceiver = new MNPushedStoryReceiver(this);

        // Registered before setupSectionAndCategories runs, so a broadcast that call leads to is
        // not missed. It is removed by the receiver itself or in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mSeccatsMessageReceiver,
                new IntentFilter("seccat_updated"));

        mSeccats = SectionsAndCategories.getInstance(this);

        // On a version change the stored sections and categories are overwritten with an empty
        // string and the new version code is saved, so this branch runs once per upgrade.
        if (mSettings.lastRunVersionCode() != mSettings.appVersionCode) {
            // app upgraded
            Log.d(TAG, "App version changed from " + mSettings.lastRunVersionCode() +
                        " to " + mSettings.appVersionCode);
            mSeccats.saveSectionsAndCategories("");
            mSettings.setLastRunVersionCode(mSettings.appVersionCode);
        }
        setupSectionAndCategories();

        mLastSectionId = mSettings.lastSectionId();

        setContentView(R.layout.activity_main);

        // The toolbar's home button shows the menu icon; onOptionsItemSelected opens the drawer
        // when it is tapped.
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Set up the drawer.
        mDrawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            setupDrawerContent(navigationView);
        }

        // Show upgrade if any
        final FloatingActionButton fab = findViewById(R.id.fab_hasupgrade);
        // The upgrade button stays visible and opens the store dialog only while settings report
        // an upgrade; adviceUpgrade hides it again once it is used.
        if (mSettings.hasUpgrade()) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adviceUpgrade(fab);
                }
            });
        } else {
            fab.setVisibility(View.GONE);
        }
        // Assigned last; the sections receiver fills it through setupViewPager once the update
        // broadcast arrives.
        mViewPager = findViewById(R.id.viewpager);
    }

    /**
     * Collects a story id in priority order: an id parsed from the incoming deep link, then the
     * stored last pushed id, then the "SID" or "sid" intent extra. A later source is consulted
     * only while pushedSid is still empty. The link data and extras are removed from the intent
     * once read, so they are not used twice.
     */
    protected void checkPushedMessages() {
        String incomingUrl;
        Intent intent = getIntent();
        Uri data = intent.getData();

        if (data == null) {
            incomingUrl = "";
        } else {
            incomingUrl = data.toString();
        }

        // Only links longer than five characters count, and a missing link becomes an empty string
        // that is skipped. A five-character string is ignored, while a full web link is tracked
        // and kept in pushedUrl.
        if (incomingUrl != null && incomingUrl.length() > 5) {
            trackDeepLinks(incomingUrl);
            pushedUrl = incomingUrl;
            // Taken once: a later resume does not open or track the link again
            intent.setData(null);

            // Override MNMainActivity to get sid
            String sid = getStoryIdFromLink(incomingUrl);
            if (sid != null && sid.length() > 0) {
                pushedSid = sid;
            }
        }

        // Check for pushed intent
        if (pushedSid == null || pushedSid.length() < 1) {
            pushedSid = mSettings.getLastPushedSid();
            if (pushedSid == null || pushedSid.length() == 0) {
                pushedSid = "";
            }
        }

        // Extras are read only when neither the link nor the settings gave an id; both keys are
        // removed afterwards even if they held nothing.
        if (pushedSid.length() < 1) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Checking Bundle for key 'SID', which is the usual key for FCM
                pushedSid = extras.getString("SID");
                if (pushedSid == null || pushedSid.length() == 0) {
                    pushedSid = "";
                }
                // Checking for lowercase
                if (pushedSid.length() == 0) {
                    pushedSid = extras.getString("sid");
                    if (pushedSid == null || pushedSid.length() == 0) {
                        pushedSid = "";
                    }
                }
                intent.removeExtra("SID");
                intent.removeExtra("sid");
            }
        }

        // Clear new highlites count
        mSettings.clearNewHighlightsCount();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The home item is the menu icon set in onCreate and opens the drawer from the start edge;
        // any other item is left to the base class.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    protected void handleDrawerItem(MenuItem menuItem) {
    }

    private void setupDrawerContent(NavigationView navigationView) {
        // A selected item is checked and the drawer closed, and the action is left to
        // handleDrawerItem, which is empty here; returning true keeps the item shown as selected.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                menuItem.setChecked(true);
                mDrawerLayout.closeDrawers();
                handleDrawerItem(menuItem);

                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume and unregistered in onPause, so pushed stories reach this
        // screen only while it is in the foreground.
        registerReceiver(pushedStoryReceiver, new IntentFilter(MNFirebaseMessagingService.PUSH_MESSAGE_RECEIVED_ACTION));
        checkPushedMessages();

        if (pushedSid.length() > 0) {
            Log.d(TAG, "Showing pushed story with sid " + pushedSid);

            // The id is copied and pushedSid and the stored last pushed id are cleared, so a later
            // resume does not reopen the same story.
            final String sidx = pushedSid;
            pushedSid = "";
            mSettings.setLastPushedSid("");
            // The database lookup runs on a new thread. If the post is stored with a title,
            // showPushedStory is called directly from that thread; otherwise getStoryFromServer is
            // posted to the main looper. The analytics event is logged either way: sid 42 not
            // stored gives item id "openedPushedSid-42" and name "42-StoryNotInLocalStorage".
            new Thread(() -> {
                final Post post = PostsDatabase.getInstance(MNMainActivity.this)
                        .postDao().postWithId(sidx);

                // Set a default name first
                String selectedItemName = sidx + "-StoryNotInLocalStorage";
                if (post != null && post.getTitle() != null) {
                    selectedItemName = post.getTitle();
                    showPushedStory(sidx);
                } else {
                    // Fetch it from server
                    Handler mainHandler = new Handler(getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            getStoryFromServer(sidx);
                        }
                    });
                }
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "openedPushedSid-" + sidx);
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, selectedItemName);
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "android");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }).start();
        }
        // updateContent is skipped until the sections update has arrived.
        if (readyToUpdateContent) {
            updateContent();
        }
    }

    @Override
    protected void onPause() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it lets pausing still reach super.onPause.
        try {
            unregisterReceiver(pushedStoryReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The sections update may not have come before the activity goes
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSeccatsMessageReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the stored one so checkPushedMessages reads its link and extras.
        // Opening the story itself waits for onResume, which follows a new intent.
        setIntent(intent);
        checkPushedMessages();
    }

    /**
     * Builds the message by putting the app name into the upgrade format string. Confirming opens
     * the store app through a market URI and falls back to the web store page when no app handles
     * that URI. It then clears the upgrade flag and hides the button; cancelling leaves both as
     * they are.
     */
    protected void adviceUpgrade(final FloatingActionButton fab) {
        String msg = String.format(getResources().getString(R.string.ui_upgrade_available_format), getResources().getString(R.string.app_name));
        new AlertDialog.Builder(MNMainActivity.this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.ui_upgrade_available_title)
                .setPositiveButton(R.string.ui_region_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final String appPackageName = getPackageName();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        mSettings.setHasUpgrade(false);
                        fab.setVisibility(View.GONE);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.ui_button_cancel_label), null)
                .setMessage(msg)
                .show();
    }

    /**
     * Does nothing here; onResume calls it from a background thread when the pushed story is
     * already stored.
     */
    @Override
    public void showPushedStory(String sid) {

    }

    /**
     * Does nothing here; checkPushedMessages calls it with each accepted deep link before the
     * story id is parsed.
     */
    protected void trackDeepLinks(String inUrl) {
    }

    /**
     * Does nothing here; the sections receiver calls it once with the pager before the tabs are
     * attached.
     */
    protected void setupViewPager(ViewPager pager) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /*
     * Delete posts older than the configured number of days
     */
    protected void deleteOldStories() {
        // Called from onCreate before the settings field is assigned
        if (mSettings == null) {
            mSettings = new MNSettings(this);
        }
        // When the cleanup key is due, the cutoff is today minus the kept days formatted as
        // yyyy-MM-dd, so with 30 days kept it is the date thirty days back. Posts published before
        // that date are deleted on a background thread. The English locale keeps the date in ASCII
        // digits whatever the device language.
        if (mSettings.timeOkForActionWithKey
                ("com.talvatix.mnewsapp.timefordbcleanup",
                    TIME_BETWEEN_DB_CLEANUP, true)) {
            int daysKept = mSettings.delStoriesOlderThanDays();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());

            cal.add(Calendar.DAY_OF_MONTH, -daysKept);
            Log.d(TAG, "   deleting stories older than: " + format.format(cal.getTime()));

            new Thread(() -> PostsDatabase.getInstance(MNMainActivity.this)
                    .postDao().deletePostBeforePubdate(format.format(cal.getTime()))).start();
        }
    }

    /**
     * Keeps fragments and titles in two lists that addFragment fills together, so index i in one
     * matches index i in the other. getPageTitle supplies the tab text when tabs are attached with
     * setupWithViewPager. addFragment does not call notifyDataSetChanged.
     */
    public static class Adapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            mFragments.add(fragment);
            mFragmentTitles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }

    }
}
