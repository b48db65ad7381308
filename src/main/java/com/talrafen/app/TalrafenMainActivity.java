/*
 * Drives the main news screen. onCreate prepares settings, language, subscriptions and the
 * toolbar. The drawer and back button change mLastSectionId, after which setupTabs rebuilds the
 * pager through setupViewPager and restyles every tab. News sections fill the pager with one
 * story-list fragment per category, while three reserved ids show settings, about or subscription
 * fragments instead. Opening a story by id starts in getStoryFromServer: it registers the fetch
 * receiver and starts the fetch service with the pushed sid, and the broadcast leads to
 * showPushedStory, which reads the saved post and opens the detail screen.
 */
package com.talrafen.app;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.talvatix.mnewsapp.MNMainActivity;
import com.talvatix.mnewsapp.MNStoryDetailActivity;
import com.talvatix.mnewsapp.data.Constants;
import com.talvatix.mnewsapp.pull.MNFetchStoriesService;
import com.talvatix.mnewsapp.setup.SectionsAndCategories;
import com.talvatix.mnewsapp.setup.SetupSectionsAndCategories;
import com.talvatix.mnewsapp.utils.MNSettings;
import com.talrafen.app.data.Post;
import com.talrafen.app.data.PostsDatabase;
import com.talrafen.app.inapp.TalrafenSubscriptionManager;

import java.util.ArrayList;
import java.util.Locale;

public class TalrafenMainActivity extends MNMainActivity {

    /**
     * Pseudo-section ids for screens that are not news; handleDrawerItem never saves them as the
     * last section, so leaving them restores the stored one.
     */
    public static final int SECTION_SELECTED_PREFS = 200;
    public static final int SECTION_SELECTED_ABOUT = 201;
    public static final int SECTION_SELECTED_SUBS = 202;

    private static final String TAG = TalrafenMainActivity.class.getSimpleName();
    /**
     * Loaded once in onCreate and applied to every tab label by setupTabs.
     */
    Typeface inaiMathi;

    /**
     * Created by getStoryFromServer and dismissed by the fetch receiver.
     */
    ProgressDialog mProgressDialog;

    /**
     * Argument keys under which setupViewPager passes each category to its story-list fragment.
     */
    public static final String PARAM_SEC_ID = "sectionId";
    public static final String PARAM_CAT_NAME = "catName";
    public static final String PARAM_CAT_LABEL = "catLabel";
    public static final String PARAM_CAT_FLAG = "catFlag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Settings, language and the subscription manager are all set before the base onCreate
        // runs, so they are in place for whatever it does during creation.
        mSettings = new MNSettings(this);

        mSettings.setHasNightMode(true);

        // always allow the first interstitial launch
        int interstitialMinutes = getResources().getInteger(R.integer.minutes_between_interstitials) - 1;
        // The offset is the configured minutes less one, times 60, negated; with 30 minutes that
        // gives -(29 × 60) = -1740.
        mSettings.resetTimeLapseForKey("com.talvatix.mnewsapp.last_interstitial", -(interstitialMinutes * 60));

        // Unless the user chose the system language, the app switches to Tamil ("ta").
        if (!mSettings.useSystemLanguage()) {
            Locale tamil = new Locale("ta");
            setAppLocale(tamil);
        }

        subscriptionManager = new TalrafenSubscriptionManager(this);
        subscriptionManager.setup();
        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setTitle("");
            actionBar.setHomeAsUpIndicator(R.drawable.ic_homeup);
        }

        inaiMathi = getCustomTypeface();
    }

    @Override
    protected void setupViewPager(ViewPager viewPager) {
        Log.d(TAG, "Setting up viewPager");
        // setupTabs clears this flag before calling here; any other call after the first build
        // returns without touching the pager.
        if (mViewPagerDone)
            return;

        Adapter adapter = new Adapter(getSupportFragmentManager());

        // Each reserved id maps to fixed tabs: two preference tabs, about plus feedback, or a
        // single subscription tab.
        if (mLastSectionId == SECTION_SELECTED_PREFS) {
            adapter.addFragment(new TalrafenPrefsGeneralFragment(), getString(R.string.ui_screen_general_pref_title));
            adapter.addFragment(new TalrafenPrefsNotificationsFragment(), getString(R.string.ui_screen_notifications_pref_title));

        } else if (mLastSectionId == SECTION_SELECTED_ABOUT) {

            adapter.addFragment(new TalrafenAboutFragment(), getString(R.string.ui_screen_about_title));
            adapter.addFragment(new TalrafenFeedbackFragment(), getString(R.string.ui_screen_feedback_title));

        } else if (mLastSectionId == SECTION_SELECTED_SUBS) {

            adapter.addFragment(new TalrafenSubscriptionFragment(), getString(R.string.subs_tab_title));

        } else {

            // The categories are reloaded when missing, so the lookup below has data.
            if (!mSeccats.hasSectionsAndCategories())
                mSeccats.reloadSectionsAndCategories(this);

            Log.i(TAG, String.format("Getting categories in section id %d", mLastSectionId));
            ArrayList<SectionsAndCategories.Category> categories =
                    mSeccats.getCategoriesInSection(mLastSectionId);

            // One tab is added per category, in list order; an empty category list leaves the
            // pager with no tabs.
            for (int i = 0; i < categories.size(); i++) {
                String catLabel = categories.get(i).catLabel;
                TalrafenStoryListFragment storyListFragment = new TalrafenStoryListFragment();

                //pass category and section to the fragment we are about to create
                Bundle arguments = new Bundle();
                arguments.putString(PARAM_CAT_LABEL, catLabel);
                arguments.putString(PARAM_CAT_NAME, categories.get(i).catName);
                arguments.putInt(PARAM_CAT_FLAG, categories.get(i).catFlag);
                // Every fragment gets the same section id plus its own category name, label and
                // flag.
                arguments.putInt(PARAM_SEC_ID, mLastSectionId);

                Log.i(TAG, String.format("Setting up fragment for cat '%s' in section id %d", categories.get(i).catName, mLastSectionId));
                storyListFragment.setArguments(arguments);
                adapter.addFragment(storyListFragment, catLabel);
            }
        }
        viewPager.setAdapter(adapter);
        mViewPagerDone = true;
    }

    @Override
    protected void setupSectionAndCategories() {
        Log.d(TAG, "calling setupSectionAndCategories()");
        // A non-zero region is reset to 0, saving an empty value for sections and categories
        // first. The config is then downloaded again from the configured URL.
        if (mSettings.selectedNewsRegion() != 0) {
            mSeccats.saveSectionsAndCategories("");
        }
        mSettings.setSelectedNewsRegion(0);

        SetupSectionsAndCategories setupSC = new SetupSectionsAndCategories(this);
        setupSC.doSetup(getResources().getString(R.string.config_file_url));
    }

    @Override
    protected void updateContent() {
        Log.d(TAG, "Anything to do in updateContent() ?");
    }

    @Override
    protected void handleDrawerItem(MenuItem item) {

        // Pending section changes are applied before the new section's tabs are built.
        checkRegionChange();

        switch (item.getItemId()) {
            case R.id.nav_app_about:
                mLastSectionId = SECTION_SELECTED_ABOUT;
                break;

            // Favourites and the three news sections are saved as the last section; about,
            // subscriptions and preferences are not. An unknown item leaves the section unchanged
            // but still rebuilds the tabs.
            case R.id.nav_news_favorites:
                mLastSectionId = Constants.SECTION_ID_FAVORITES;
                mSettings.setLastSectionId(mLastSectionId);
                break;

            //these are the main news sections
            case R.id.nav_news_tamil:
                mLastSectionId = Constants.SECTION_ID_TAMIL;
                mSettings.setLastSectionId(mLastSectionId);
                break;
            case R.id.nav_news_english:
                mLastSectionId = Constants.SECTION_ID_ENGLISH;
                mSettings.setLastSectionId(mLastSectionId);
                break;
            case R.id.nav_news_pictures:
                mLastSectionId = Constants.SECTION_ID_PHOTOS;
                mSettings.setLastSectionId(mLastSectionId);
                break;

            case R.id.nav_app_subs:
                mLastSectionId = SECTION_SELECTED_SUBS;
                break;

            case R.id.nav_app_prefs:
                mLastSectionId = SECTION_SELECTED_PREFS;
                break;
        }
        setupTabs();
    }

    private void setupTabs() {
        Log.d(TAG, "calling setupTabs()");
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        // The flag is cleared so setupViewPager builds a fresh adapter, and the old tabs are
        // removed before the pager is attached again.
        mViewPagerDone = false;
        tabLayout.removeAllTabs();
        setupViewPager(mViewPager);
        tabLayout.setupWithViewPager(mViewPager);

        int tabCount = tabLayout.getTabCount();

        // Each tab with a title gets a custom view: the title in upper case, 16sp text, the custom
        // typeface and the theme colours. Tabs without text keep the default view.
        for (int i = 0; i < tabCount; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                CharSequence title = tab.getText();
                if (title != null) {
                    String strTitle = title.toString().toUpperCase();

                    TextView mTextView = new TextView(getApplicationContext());
                    mTextView.setHighlightColor(ContextCompat.getColor(this, R.color.color_accent));
                    mTextView.setText(strTitle);
                    mTextView.setTextSize(16);

                    mTextView.setTextColor(ContextCompat.getColor(this, R.color.color_lesswhite));
                    mTextView.setTypeface(inaiMathi);
                    tab.setCustomView(mTextView);
                }
            }
        }
    }

    private void checkRegionChange() {
        // reload sections and categories if they need a refresh
        if (mSeccats.needsRefresh()) {
            mSeccats.reloadSectionsAndCategories(this);
            mSeccats.setNeedsRefresh(false);
        }
    }

    private void askForRegion(final Context context) {

        // Display labels and the names used in the confirmation message share positions, so the
        // checked index selects both.
        CharSequence[] items = {getString(R.string.ui_region_0), getString(R.string.ui_region_1)};
        final CharSequence[] values = {getString(R.string.ui_region_selected_0), getString(R.string.ui_region_selected_1)};

        // Taken before the dialog opens, so the later check can tell whether the choice differs
        // from the stored region.
        final int currentRegion = mSettings.selectedNewsRegion();

        AlertDialog.Builder chooseRegionBuilder = new AlertDialog.Builder(this)
                .setTitle(R.string.ui_region_prompt)
                .setCancelable(false)
                .setIcon(R.drawable.ic_launcher)
                .setSingleChoiceItems(items, 0, null)
                .setPositiveButton(R.string.ui_region_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // Position 0 is preselected, so the checked position is a valid index into
                        // values.
                        int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

                        String message = String.format(getString(R.string.ui_region_done), values[selectedPosition]);
                        // The region is stored at once; sections are only reloaded after the user
                        // confirms and the region has changed.
                        mSettings.setSelectedNewsRegion(selectedPosition);

                        //tell user what we're going to do
                        new AlertDialog.Builder(context)
                                .setIcon(R.drawable.ic_launcher)
                                .setTitle(R.string.ui_region_prompt)
                                .setPositiveButton(R.string.ui_region_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (currentRegion != selectedPosition) {
                                            mSeccats.saveSectionsAndCategories("");
                                            SetupSectionsAndCategories setupSC = new SetupSectionsAndCategories(context);
                                            setupSC.doSetup(context.getResources().getString(R.string.config_file_url));
                                        }
                                    }
                                })
                                .setMessage(message)
                                .show();
                    }
                });
        chooseRegionBuilder.show();
    }

    @Override
    public void showPushedStory(final String sid) {
        Log.d(TAG, "Showing pushed story with sid " + sid);
        // The database read and the activity launch run on a new worker thread, not the UI thread.
        new Thread(() -> {
            Post story = PostsDatabase.getInstance(this).postDao().postWithId(sid);

            ArrayList<Post> stories = new ArrayList<>();
            // The detail screen gets a one-item list at position 0 with the same sid.
            stories.add(story);

            Bundle bundle = new Bundle();
            String theTitle = "Fetured Story";
            bundle.putString(MNStoryDetailActivity.ARG_CATEGORY_TITLE, theTitle);
            bundle.putString(MNStoryDetailActivity.ARG_STORY_ID, sid);
            bundle.putParcelableArrayList("POSTS", stories);
            bundle.putInt(MNStoryDetailActivity.ARG_POSITION, 0);

            Intent intent = new Intent(this, TalrafenStoryDetailActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);

            // The stored pushed sid is cleared once the detail screen has been started.
            mSettings.setLastPushedSid("");
        }).start();
    }


    @Override
    protected Typeface getCustomTypeface() {
        String customFont = getResources().getString(R.string.custom_font_path);

        // The font path comes from a string resource, and the font file is read from the app's
        // assets.
        return Typeface.createFromAsset(getAssets(), customFont);
    }

    @Override
    public void onBackPressed() {
        // From Settings, About or Subscriptions we go back to the last read section
        if (mLastSectionId == SECTION_SELECTED_PREFS ||
                mLastSectionId == SECTION_SELECTED_ABOUT ||
                mLastSectionId == SECTION_SELECTED_SUBS) {
            checkRegionChange();
            // Returns to the last section that handleDrawerItem saved.
            mLastSectionId = mSettings.lastSectionId();
            setupTabs();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        }
    }

    @Override
    protected String getStoryIdFromLink(String link) {
        // A link containing "/archives/1234" yields "1234", since indexOf("archives/") plus its
        // nine characters points just past the slash. A link containing "/?p=56" yields "56", and
        // any other link yields an empty string.
        String pattern = "/archives/";
        if (link.contains(pattern)) {
            return link.substring(link.indexOf("archives/") + 9);
        }
        String pattern2 = "/?p=";
        if (link.contains(pattern2)) {
            return link.substring(link.indexOf(pattern2) + pattern2.length());
        }
        return "";
    }

    @Override
    public void getStoryFromServer(String sid) {

        // The receiver is registered before the service starts so it is listening when the service
        // broadcasts MSG_STORIES_FETCHED.
        LocalBroadcastManager.getInstance(this).registerReceiver(mStoryFetchedMessageReceiver,
                new IntentFilter(MNFetchStoriesService.MSG_STORIES_FETCHED));

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.linked_downloading));
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();

        // The sid goes into the feed query, so the service fetches just that post.
        String feedUrl = String.format("https://www.news-portal.example/?feed=rss2&p=%s" +
                "&withoutcomments=1", sid);

        Intent i = new Intent(this, TalrafenFetchPostsService.class);
        i.putExtra(MNFetchStoriesService.EXTRA_FEED_URL, feedUrl);
        i.putExtra(MNFetchStoriesService.EXTRA_CHECK_LAPSE, false);
        // Because of the pushed sid, the service saves the fetched posts before broadcasting, so
        // showPushedStory can read the post from the database.
        i.putExtra(MNFetchStoriesService.EXTRA_PUSHED_SID, sid);
        startService(i);
    }

    private BroadcastReceiver mStoryFetchedMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The dialog is dismissed on any fetched-stories broadcast, including ones from other
            // fetches.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }

            String pushedSid = intent.getStringExtra(MNFetchStoriesService.EXTRA_PUSHED_SID);

            // Only a broadcast carrying a sid longer than one character unregisters the receiver
            // and opens the story; any other leaves it registered.
            if (pushedSid != null && pushedSid.length() > 1) {
                // getStoryFromServer registers again for the next story
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                showPushedStory(pushedSid);
            }
        }
    };

    @Override
    protected void trackDeepLinks(String deepLinkData) {
    }

    @Override
    protected void migrateData() {
    }
}
