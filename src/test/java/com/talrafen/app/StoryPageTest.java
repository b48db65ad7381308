/*
 * Checks the story screen opened from a tapped card: the page it starts on, the HTML it renders,
 * marking a story read, the interstitial on leaving, the page toolbar actions, links between
 * stories and night mode. settings gives a fresh MNSettings over the application, so values the
 * screens write are read back through it; interstitial reads the detail activity's private
 * mInterstitialAd field by reflection, which is null when no ad was set up. Every test calls
 * Host.boot first and ends by pressing back on its story screen.
 */
package com.talrafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.navigation.NavigationView;
import com.talrafen.app.data.Post;
import com.talvatix.mnewsapp.MNStoryDetailActivity;
import com.talvatix.mnewsapp.utils.MNSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoryPageTest {

    static MNSettings settings() {
        return new MNSettings(RuntimeEnvironment.getApplication());
    }

    static InterstitialAd interstitial(MNStoryDetailActivity a) {
        // Tied to the field's name by reflection; if the field is renamed, getField fails.
        return ReflectionHelpers.getField(a, "mInterstitialAd");
    }

    @Test
    public void tappedCardOpensItsStoryAndAPageKept2SecondsIsRead() throws Exception {
        Host.boot();
        ActivityController<TalrafenMainActivity> main = Ui.main(null, 12);
        RecyclerView rv = Ui.list(main.get());
        // Row 2 is the second story after an ad row, so the intent carries 5102 at post position 1
        // in a list of 10 posts: ad rows are not counted in positions.
        Intent tapped = Ui.tap(rv, 2);
        assertEquals("5102", tapped.getStringExtra("story_id"));
        assertEquals(1, tapped.getIntExtra("args_post_position", -1));
        assertEquals(10, tapped.getParcelableArrayListExtra("POSTS").size());

        main.pause().stop();
        settings().resetTimeLapseForKey("com.talvatix.mnewsapp.last_interstitial", -3600); // an hour since the last one
        // With the stamp an hour back, this story screen's interstitial is loaded before back is
        // pressed.
        TalrafenStoryDetailActivity story = Ui.open(tapped);
        // The pager opens on the tapped post's position, 1.
        assertEquals(1, ((ViewPager2) story.findViewById(R.id.pager)).getCurrentItem());
        Fragment page = Ui.page(story, 1);
        String html = Ui.html(page);
        assertTrue(html.contains(Ui.post("5102").getTitle()));
        assertTrue(html.contains("12 கிலோமீட்டர் நீளமுள்ள"));
        assertTrue(html.contains("file:///android_asset/html/talrafen_android_day_tam.css"));
        // Delete stays hidden for a user who is not an admin.
        assertFalse(Ui.visible(page, R.id.action_story_post_delete));
        // Staying on the page marks 5102 read, while its neighbour 5101 stays unread.
        assertTrue(Host.runUntil(() -> Ui.post("5102").isStoryRead()));
        assertFalse(Ui.post("5101").isStoryRead());

        // Back: the interstitial shows, then the list greys the story read
        assertTrue(interstitial(story).isLoaded());
        // Back shows the loaded interstitial, after which it no longer reports loaded, and
        // finishes the story.
        story.onBackPressed();
        assertFalse(interstitial(story).isLoaded());
        assertTrue(story.isFinishing());
        main.restart().resume();
        // After returning, the list greys the read story's title.
        assertTrue(Host.runUntil(() -> Ui.card(rv, 2).mTxtTitle.getCurrentTextColor() == Color.GRAY));

        // a subscriber gets no interstitial; a page left before 2 s is not read
        settings().setSubscribed(true);
        // Position 0 opens 5101; back right away gives a subscriber no interstitial, and 2.5 s
        // later 5101 is still unread.
        story = Ui.open(tapped.putExtra("args_post_position", 0));
        story.onBackPressed();
        assertNull(interstitial(story));
        Thread.sleep(2500);
        assertFalse(Ui.post("5101").isStoryRead());
    }

    @Test
    public void pageToolbarSizesSharesFavoursSwitchesModeAndDeletes() throws Exception {
        Host.boot();
        // Installs a fake app with one activity that accepts plain-text sends, so the share dialog
        // lists exactly one target.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        whatsApp.applicationInfo = new ApplicationInfo();
        whatsApp.applicationInfo.packageName = "com.whatsapp";
        whatsApp.applicationInfo.nonLocalizedLabel = "WhatsApp";
        shadowOf(pm).installPackage(whatsApp);
        shadowOf(pm).setApplicationIcon("com.whatsapp", new ColorDrawable(Color.GREEN));
        ComponentName share = new ComponentName("com.whatsapp", "com.whatsapp.ShareActivity");
        IntentFilter text = new IntentFilter(Intent.ACTION_SEND);
        text.addDataType("text/plain");
        text.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addActivityIfNotPresent(share);
        shadowOf(pm).addIntentFilterForActivity(share, text);
        // Admin status makes the delete action visible at the end of this test.
        settings().setAdminUser(true);

        TalrafenMainActivity main = Ui.main(null, 10).get();
        TalrafenStoryDetailActivity story = Ui.open(Ui.tap(Ui.list(main), 1));
        Fragment page = Ui.page(story, 1);
        WebView web = Ui.web(page);
        // Text size up gives 110 and then down gives 99, and 99 is saved as storyViewTextZoom.
        Ui.act(page, R.id.action_text_size_up);
        assertEquals(110, web.getSettings().getTextZoom());
        Ui.act(page, R.id.action_text_size_down);
        assertEquals(99, web.getSettings().getTextZoom());
        assertEquals(99, settings().storyViewTextZoom());

        // The shared text is the title, a blank line and the web URL, sent to the chosen app's
        // component.
        Ui.act(page, R.id.action_share);
        AlertDialog apps = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, apps.getListView().getCount());
        apps.getListView().performItemClick(null, 0, 0);
        Intent sent = Ui.started();
        Post post = Ui.post("5102");
        assertEquals(share, sent.getComponent());
        assertEquals(post.getTitle() + "\n\n" + post.getWebUrl(), sent.getStringExtra(Intent.EXTRA_TEXT));

        // a favourite is listed in Favourites, and its page can take it off
        Ui.act(page, R.id.action_story_mark_favorite);
        assertTrue(Host.runUntil(() -> Ui.post("5102").isStoryFavorite()));
        assertFalse(Ui.visible(page, R.id.action_story_mark_favorite));
        assertTrue(Ui.visible(page, R.id.action_story_remove_favorite));
        story.onBackPressed();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_news_favorites, 0);
        assertTrue(Host.runUntil(() -> Ui.list(main) != null && Ui.titles(Ui.list(main)).equals(List.of(post.getTitle()))));
        story = Ui.open(Ui.tap(Ui.list(main), 0));
        page = Ui.page(story, 0);
        assertTrue(Ui.visible(page, R.id.action_story_remove_favorite));
        Ui.act(page, R.id.action_story_remove_favorite);
        assertTrue(Host.runUntil(() -> Ui.titles(Ui.list(main)).isEmpty()));

        // Night mode is saved in settings and switches the page to the night stylesheet; day mode
        // switches both back.
        Ui.act(page, R.id.action_story_night_mode);
        assertTrue(settings().inNightMode());
        assertTrue(Ui.html(page).contains("talrafen_android_night_tam.css"));
        Ui.act(page, R.id.action_story_day_mode);
        assertFalse(settings().inNightMode());
        assertTrue(Ui.html(page).contains("talrafen_android_day_tam.css"));

        assertTrue(Ui.visible(page, R.id.action_story_post_delete));
        // As an admin the user sees delete, which removes 5102 from the store.
        Ui.act(page, R.id.action_story_post_delete);
        assertTrue(Host.runUntil(() -> Ui.post("5102") == null));
        story.onBackPressed();
    }

    @Test
    public void linkToAnotherStoryOpensItFromTheStoreOrAsks() throws Exception {
        Host.boot();
        ActivityController<TalrafenMainActivity> main = Ui.main(null, 12);
        Intent tapped = Ui.tap(Ui.list(main.get()), 2);
        main.pause().stop();
        TalrafenStoryDetailActivity story = Ui.open(tapped);
        ((ViewPager2) story.findViewById(R.id.pager)).setCurrentItem(4, false);
        Fragment page = Ui.page(story, 4);
        assertTrue(Ui.html(page).contains("href=\"http://www.newsportal.example/archives/5114\""));
        WebView web = Ui.web(page);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // not stored: view in app fetches it from the portal, stores and opens it
        assertTrue(client.shouldOverrideUrlLoading(web, "http://www.newsportal.example/archives/5114"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent linked = Ui.started();
        assertEquals("5114", linked.getStringExtra("story_id"));
        ArrayList<Post> posts = linked.getParcelableArrayListExtra("POSTS");
        assertEquals("காலநிலை மாற்றம்: ஐ.நா. அறிக்கை", posts.get(0).getTitle());
        assertNotNull(Ui.post("5114"));

        // stored: opened without asking
        Dialog last = ShadowDialog.getLatestDialog();
        client.shouldOverrideUrlLoading(web, "http://www.newsportal.example/archives/5114");
        assertEquals("5114", Ui.started().getStringExtra("story_id"));
        assertSame(last, ShadowDialog.getLatestDialog());

        // An unknown story id asks as well; the negative button opens the link outside the app,
        // with the host's www dropped.
        client.shouldOverrideUrlLoading(web, "http://www.newsportal.example/?p=9999");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("http://newsportal.example/?p=9999", Ui.started().getDataString());

        // Video links open in the video app by video id, and the portal's app page opens this
        // package's store listing.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://www.youtube.com/watch?v=Xq3v9Tn2LpA"));
        assertEquals("vnd.youtube:Xq3v9Tn2LpA", Ui.started().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "http://newsportal.example/app/"));
        assertEquals("market://details?id=com.talrafen.app", Ui.started().getDataString());
        story.onBackPressed();
    }

    @Test
    public void nightModeDarkensListsAndStoryPages() throws Exception {
        Host.boot();
        ActivityController<TalrafenMainActivity> main = Ui.main(null, 12);
        Intent tapped = Ui.tap(Ui.list(main.get()), 2);
        main.pause().stop();
        TalrafenStoryDetailActivity story = Ui.open(tapped);
        // Night mode chosen on a story page carries over: after returning, the list and card
        // backgrounds are black, and the next page uses the night stylesheet with a black WebView.
        Ui.act(Ui.page(story, 1), R.id.action_story_night_mode);
        story.onBackPressed();
        main.restart().resume();

        RecyclerView rv = Ui.list(main.get());
        assertEquals(Color.BLACK, ((ColorDrawable) rv.getBackground()).getColor());
        assertTrue(Host.runUntil(() -> rv.getAdapter().getItemCount() == 12));
        assertEquals(Color.BLACK, Ui.card(rv, 2).mView.getCardBackgroundColor().getDefaultColor());
        story = Ui.open(Ui.tap(rv, 2));
        Fragment page = Ui.page(story, 1);
        assertTrue(Ui.html(page).contains("file:///android_asset/html/talrafen_android_night_tam.css"));
        assertEquals(Color.BLACK, shadowOf(Ui.web(page)).getBackgroundColor());
        story.onBackPressed();
    }

    @Test
    public void pageHtmlDropsAdsAndFootersAndLinksVideosByThumbnail() throws Exception {
        Host.boot();
        // Two posts built in the test, the first English and the second Tamil, passed straight in
        // POSTS with no story id.
        ArrayList<Post> posts = new ArrayList<>(List.of(
                Ui.post("1", "Flood update", "<div style=\"margin:4px\">lead</div><p>One</p>"
                        + "<!-- Easy Plugin for AdSense start --><ins>AD</ins><!-- Easy Plugin for AdSense end -->"
                        + "<p>Two <iframe width=\"560\" src=\"https://www.youtube.com/embed/Ab12cd?rel=0\" frameborder=\"0\"></iframe></p>"
                        + "<div><em>Source: wire</em></div>", Ui.now()),
                Ui.post("2", "வெள்ளம்", "<p>மழை</p><p>The post <a rel=\"nofollow\" href=\"x\">x</a> appeared</p>", Ui.now())));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TalrafenStoryDetailActivity.class)
                .putParcelableArrayListExtra("POSTS", posts);
        TalrafenStoryDetailActivity story = Ui.open(intent);

        String english = Ui.html(Ui.page(story, 0));
        assertTrue(english.contains("<h1 class=\"title\">Flood update</h1>"));
        // The expected content shows the cleaning: the leading styled div and the trailing source
        // div are gone, the ad block is replaced by a marker comment while the end marker stays,
        // and the embedded video becomes a thumbnail image linking to its watch page.
        assertTrue(english.contains("<div class=\"content\"><p>One</p><!-- AdSense Insersion Removed --><!-- Easy Plugin for AdSense end --><p>Two &nbsp;"
                + "<div class=\"videobox\"><a href=\"http://www.youtube.com/watch?v=Ab12cd\"><span>"
                + "<img src=\"http://img.youtube.com/vi/Ab12cd/sddefault.jpg\" width=\"100%\"></span></a></div></p></div>"));
        assertTrue(english.contains("talrafen_android_day_eng.css"));
        // The English post gets the English stylesheet and the en_US social script.
        assertTrue(english.contains("connect.facebook.net/en_US"));

        String tamil = Ui.html(Ui.page(story, 1));
        // The footer paragraph with the nofollow link is dropped from the Tamil post.
        assertTrue(tamil.contains("<div class=\"content\"><p>மழை</p></div>"));
        assertTrue(tamil.contains("talrafen_android_day_tam.css"));
        story.onBackPressed();
    }
}
