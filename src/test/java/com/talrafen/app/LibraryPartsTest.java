/*
 * Exercises library activities, fragments and utilities that the app's own screens never start.
 * Each one is built directly with Robolectric, given the extras a caller would pass. Tests that
 * need network work or started services call Host.boot and wait with Host.runUntil, which idles
 * the main looper and runs any services started in the meantime. The rest check state right after
 * setup, through Robolectric's shadows.
 */
package com.talrafen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.talrafen.app.pull.TalrafenFetchStoriesService;
import com.talvatix.mnewsapp.MNWebViewActivity;
import com.talvatix.mnewsapp.StoryDetailActivity;
import com.talvatix.mnewsapp.preferences.MNPreference;
import com.talvatix.mnewsapp.preferences.MNPrefsGeneralFragment;
import com.talvatix.mnewsapp.push.MNFirebaseUtilities;
import com.talvatix.mnewsapp.utils.MNToast;
import com.talvatix.mnewsapp.utils.MNUtils;
import com.talvatix.mnewsapp.video.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Library parts the app does not start, as a caller uses them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    /**
     * The Robolectric application, used as the context for views and to build each test's intents.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storyDetailActivityTitlesItsToolbarAndLoadsABackdrop() throws Exception {
        // The name extra is expected as the collapsing toolbar's title. The backdrop image arrives
        // asynchronously, so its drawable is polled for up to 20 s.
        StoryDetailActivity detail = Robolectric.buildActivity(StoryDetailActivity.class,
                new Intent(app, StoryDetailActivity.class).putExtra(StoryDetailActivity.EXTRA_NAME, "Brie")).setup().get();
        assertEquals("Brie", ((CollapsingToolbarLayout) detail.findViewById(R.id.collapsing_toolbar)).getTitle().toString());
        ImageView backdrop = detail.findViewById(R.id.backdrop);
        assertTrue(Host.runUntil(() -> backdrop.getDrawable() != null));
    }

    @Test
    public void webViewActivityShowsTheHtmlOfItsExtras() {
        // The HTML and base URL extras should reach loadDataWithBaseURL unchanged, and the shadow
        // records that call.
        MNWebViewActivity web = Robolectric.buildActivity(MNWebViewActivity.class, new Intent(app, MNWebViewActivity.class)
                .putExtra(MNWebViewActivity.EXTRA_HTML, "<p>Hello</p>")
                .putExtra(MNWebViewActivity.BASE_URL, "http://www.newsportal.example/")).setup().get();
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL();
        assertEquals("<p>Hello</p>", shown.data);
        assertEquals("http://www.newsportal.example/", shown.baseUrl);
    }

    @Test
    public void playerActivityPlaysTheVimeoVideoFullScreenAndBackLeavesItsCustomViewFirst() {
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app, PlayerActivity.class).putExtra("videoId", "76979871")).setup();
        PlayerActivity player = controller.get();
        // FLAG_FULLSCREEN must be among the window's attribute flags.
        assertNotEquals(0, player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The web view is the first child of the activity's root layout, which is itself the first
        // child of the content frame.
        ViewGroup layout = (ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) layout.getChildAt(0);
        // The player URL is built from the video id extra, with autoplay=1 appended.
        assertEquals("http://player.vimeo.com/video/76979871?autoplay=1", shadowOf(web).getLastLoadedUrl());

        boolean[] hidden = {false};
        // A custom view shown through the chrome client, as for full-screen video, hides the web
        // view. The lambda records when the app calls the custom-view callback.
        shadowOf(web).getWebChromeClient().onShowCustomView(new View(player), () -> hidden[0] = true);
        assertEquals(View.GONE, web.getVisibility());
        // Back is consumed while a custom view is up: the callback runs, the web view shows again,
        // and the activity keeps running.
        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertFalse(player.isFinishing());

        // left: the video pauses; finished: the web view goes
        controller.pause().stop();
        // Stopping the activity pauses the web view, and destroying the activity destroys the web
        // view.
        assertTrue(shadowOf(web).wasOnPauseCalled());
        controller.destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void prefsGeneralFragmentSummarisesTheOldStoriesChoice() throws Exception {
        // A bare FragmentActivity hosts the fragment. commitNow adds it at once, and runOnce lets
        // posted work finish before the summary is read.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MNPrefsGeneralFragment prefs = new MNPrefsGeneralFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, prefs).commitNow();
        Host.runOnce();
        // The default choice shows as "3 days"; picking entry 3 changes the summary to "30 days".
        assertEquals("3 days", PreferencesTest.summary(prefs, R.string.pref_oldstories_key));
        PreferencesTest.choose(prefs, R.string.pref_oldstories_key, 3);
        assertEquals("30 days", PreferencesTest.summary(prefs, R.string.pref_oldstories_key));
    }

    @Test
    public void preferenceKeepsTheViewItIsShownIn() {
        MNPreference pref = new MNPreference(app);
        // getView with no view to reuse creates one, and the preference keeps that same instance
        // in pView.
        View shown = pref.getView(null, new android.widget.ListView(app));
        assertSame(shown, pref.pView);
    }

    @Test
    public void toastShowsTextAndFooter() {
        // The toast's custom view carries the text and the footer in separate text views.
        new MNToast(app).show("புதிய செய்தி", "Talrafen");
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals("புதிய செய்தி", ((TextView) toast.findViewById(R.id.mn_toast_text)).getText().toString());
        assertEquals("Talrafen", ((TextView) toast.findViewById(R.id.mn_toast_footer)).getText().toString());
    }

    @Test
    public void fetchStoriesServiceFetchesAFeedAndBroadcastsCounts() throws Exception {
        // Boot so that the service reaches the portal and starts from fresh singletons.
        Host.boot();
        Bundle[] fetched = new Bundle[1];
        // The service reports through a local broadcast, so the receiver is registered on
        // LocalBroadcastManager before the service starts.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                fetched[0] = intent.getExtras();
            }
        }, new IntentFilter("com.talvatix.fetchstores.fetched"));
        // The intent carries the section id, the category name and the feed URL. The service only
        // runs once Host.runOnce finds it among the started services.
        app.startService(new Intent(app, TalrafenFetchStoriesService.class).putExtra("sectionid", 2)
                .putExtra("catName", "Eng/BM News").putExtra("feedurl", "http://www.newsportal.example/?feed=rss2&cat=english"));
        assertTrue(Host.runUntil(() -> fetched[0] != null));
        assertEquals("Eng/BM News", fetched[0].getString("catName"));
        // The English feed yields two items, reported as itemsFetched.
        assertEquals(2, fetched[0].getInt("itemsFetched"));
    }

    @Test
    public void playServicesCheckIsFalseWithoutThem() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Robolectric's environment has no Play services, so the check reports false.
        assertFalse(MNFirebaseUtilities.checkPlayServices(activity));
    }

    @Test
    public void utilsCountFetchedStoriesAndFindVideoIds() {
        // The count text uses singular and plural forms and leaves out a zero part: 1 and 0 give
        // "1 new story", 0 and 3 give "3 updated stories".
        assertEquals("Sports : 1 new story", MNUtils.formatNewItemsFetched(app, "Sports", 1, 0));
        assertEquals("Sports : 2 new stories, 1 updated story", MNUtils.formatNewItemsFetched(app, "Sports", 2, 1));
        assertEquals("Sports : 3 updated stories", MNUtils.formatNewItemsFetched(app, "Sports", 0, 3));
        // The YouTube id is taken from an embed link or a watch link, and it ends at the following
        // "?" or "&".
        assertEquals("Xq3v9Tn2LpA", MNUtils.getYouTubeVideoIdFromContent("<iframe src=\"https://www.youtube.com/embed/Xq3v9Tn2LpA?rel=0\">"));
        assertEquals("b2-x_Q", MNUtils.getYouTubeVideoIdFromContent("<a href=\"http://youtube.com/watch?v=b2-x_Q&t=5\">"));
        assertEquals("", MNUtils.getYouTubeVideoIdFromContent("<iframe src=\"https://www.youtube.com/embed/Xq3v9Tn2LpA\">"));
        // The Vimeo id is the digits after video/ in the player URL, with the rest of the tag
        // ignored.
        assertEquals("76979871", MNUtils.getVimeoVideoIdFromContent("<iframe src=\"http://player.vimeo.com/video/76979871\" width=\"500\">"));
    }
}
