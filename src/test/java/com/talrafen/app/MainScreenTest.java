/*
 * Runs the main activity through its first start, the drawer, story links and the upgrade prompt,
 * with the portal serving the config and the feeds. Stories are stored and read back through the
 * Ui helpers. Host.runUntil waits for work that finishes later, such as the tabs appearing after
 * the config arrives. Host.boot before each start clears the singletons, so a second activity in
 * one test behaves like a fresh process start.
 */
package com.talrafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.talrafen.app.data.Post;
import com.talvatix.mnewsapp.setup.SectionsAndCategories;
import com.talvatix.mnewsapp.utils.MNSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * A publication date old enough for the cleanup to remove stories that carry it.
     */
    static final String OLD = "2000-01-01 10:00:00";

    /**
     * Renders the tab titles as a list string, "[]" while no tabs are shown, which the waits
     * compare against.
     */
    static String tabs(TalrafenMainActivity a) {
        TabLayout tabs = a.findViewById(R.id.tabs);
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText());
        return titles.toString();
    }

    @Test
    public void firstStartFetchesConfigShowsTamilNewsAndDeletesOldStoriesOnceADay() throws Exception {
        Host.boot();
        // Three stories are stored before the start: two with the old date, one of them a
        // favourite, and one dated now.
        Post favourite = Ui.post("9002", "kept", "", OLD);
        favourite.setStoryFavorite(true);
        Ui.store(Ui.post("9001", "old", "", OLD), favourite, Ui.post("9003", "new", "", Ui.now()));

        TalrafenMainActivity a = Robolectric.buildActivity(TalrafenMainActivity.class).setup().get();
        // On a first start a progress dialog shows while the config is fetched, and it is gone
        // once the tabs appear.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(Host.runUntil(() -> !tabs(a).equals("[]")));
        assertFalse(progress.isShowing());
        assertEquals("[முதன்மை, மலேசியா, இந்தியா, தமிழகம், உலகம், கலையுலகம், வணிகம்]", tabs(a));
        assertEquals(View.GONE, a.findViewById(R.id.fab_hasupgrade).getVisibility());
        // The cleanup finishes later, so the test polls until the old, non-favourite story is
        // gone. The favourite and the current story remain.
        assertTrue(Host.runUntil(() -> Ui.post("9001") == null));
        assertNotNull(Ui.post("9002"));
        assertNotNull(Ui.post("9003"));

        // started again the same day: nothing is deleted
        Ui.store(Ui.post("9004", "old too", "", OLD));
        // A second start on the same day leaves this newly stored old story in place.
        Ui.main(null, 1);
        assertNotNull(Ui.post("9004"));

        // the sections kept came from another config URL: a new start shows the new config's
        String config = new String(new URL(PushTest.SITE + "app/config/seccats.json").openStream().readAllBytes(), "UTF-8");
        // Rewrites every label in the saved config, so "label":"X" becomes
        // "label":"Old","was":"X". Stale titles would show if the kept config were reused.
        SectionsAndCategories.getInstance().saveSectionsAndCategories(config.replace("\"label\":", "\"label\":\"Old\",\"was\":"));
        // Pointing the last config file at another URL makes the kept sections count as coming
        // from another config, so the next start replaces them.
        new MNSettings(a).setLastSecCatsFile(PushTest.SITE + "app/config/old.json");
        Host.boot();
        TalrafenMainActivity b = Robolectric.buildActivity(TalrafenMainActivity.class).setup().get();
        assertTrue(Host.runUntil(() -> !tabs(b).equals("[]")));
        // The tabs carry the fresh labels again, with none of the rewritten "Old" ones.
        assertEquals("[முதன்மை, மலேசியா, இந்தியா, தமிழகம், உலகம், கலையுலகம், வணிகம்]", tabs(b));
    }

    @Test
    public void drawerSwitchesSectionsAndBackReturnsToTheLastNewsSection() throws Exception {
        Host.boot();
        TalrafenMainActivity a = Ui.main(null, 12).get();
        Menu drawer = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();

        // The English item shows two tabs, and pictures and favourites show one each. The pictures
        // list holds only story 5103, the photo-news story, whose title is read from the store.
        drawer.performIdentifierAction(R.id.nav_news_english, 0);
        assertEquals("[Eng/BM, Sports]", tabs(a));
        drawer.performIdentifierAction(R.id.nav_news_pictures, 0);
        assertEquals("[படங்கள்]", tabs(a));
        String photoNews = Ui.post("5103").getTitle();
        assertTrue(Host.runUntil(() -> Ui.list(a) != null && Ui.titles(Ui.list(a)).equals(List.of(photoNews))));
        drawer.performIdentifierAction(R.id.nav_news_favorites, 0);
        assertEquals("[விருப்பம்]", tabs(a));

        // Each app screen (about, subscription, preferences) shows its own tabs. Back from each
        // returns to favourites, the last news section, not to the screen before.
        String[] screens = {"[About, Feedback]", "[Subscription]", "[General, Notifications]"};
        int[] items = {R.id.nav_app_about, R.id.nav_app_subs, R.id.nav_app_prefs};
        for (int i = 0; i < items.length; i++) {
            drawer.performIdentifierAction(items[i], 0);
            assertEquals(screens[i], tabs(a));
            a.onBackPressed();
            assertEquals("[விருப்பம்]", tabs(a));
        }
        // Tamil news shows seven tabs, and back from there finishes the activity.
        drawer.performIdentifierAction(R.id.nav_news_tamil, 0);
        assertEquals(7, ((TabLayout) a.findViewById(R.id.tabs)).getTabCount());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void storyLinkOpensTheAppAtThatStory() throws Exception {
        Host.boot();
        // A view intent for an archive link opens the story screen with the story id and a posts
        // list whose first entry is the linked story.
        Robolectric.buildActivity(TalrafenMainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.newsportal.example/archives/5114"))).setup();
        Intent story = Ui.started();
        assertEquals("5114", story.getStringExtra("story_id"));
        ArrayList<Post> posts = story.getParcelableArrayListExtra("POSTS");
        assertEquals("காலநிலை மாற்றம்: ஐ.நா. அறிக்கை", posts.get(0).getTitle());

        // stored now, and the other link form
        Robolectric.buildActivity(TalrafenMainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.newsportal.example/?p=5114"))).setup();
        // The story was stored by the first start, and the "?p=" link form resolves to the same
        // id.
        assertEquals("5114", Ui.started().getStringExtra("story_id"));
    }

    @Test
    public void upgradeButtonLeadsToTheStorePage() throws Exception {
        Host.boot();
        // The upgrade flag is set before the start so that the activity shows the upgrade button.
        new MNSettings(RuntimeEnvironment.getApplication()).setHasUpgrade(true);
        TalrafenMainActivity a = Robolectric.buildActivity(TalrafenMainActivity.class).setup().get();
        View fab = a.findViewById(R.id.fab_hasupgrade);
        assertEquals(View.VISIBLE, fab.getVisibility());

        fab.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog opens the store page for the app's package, clears the flag and
        // hides the button; runOnce lets the posted work run first.
        Host.runOnce();
        assertEquals("market://details?id=com.talrafen.app", shadowOf(a).getNextStartedActivity().getDataString());
        assertFalse(new MNSettings(a).hasUpgrade());
        assertEquals(View.GONE, fab.getVisibility());
    }
}
