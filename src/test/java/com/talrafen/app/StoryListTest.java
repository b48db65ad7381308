/*
 * Checks the category tabs of the main screen: the cards for fetched stories with ad rows among
 * them, a refresh that refetches a feed only once its time lapse has passed, and search over
 * titles and categories. fetches registers a local receiver counting fetched broadcasts,
 * optionally for one category name only, and returns the one-element array it increments so tests
 * can read and reset the count. titles builds expected row lists by mapping each sid through
 * Ui.post to its title.
 */
package com.talrafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.MenuItem;
import android.widget.SearchView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.talrafen.app.data.Post;
import com.talvatix.mnewsapp.utils.MNSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoryListTest {

    static List<String> titles(String... sids) {
        List<String> titles = new ArrayList<>();
        // "ad" stands for an ad row, which has no post, and is kept as is.
        for (String sid : sids) titles.add(sid.equals("ad") ? "ad" : Ui.post(sid).getTitle());
        return titles;
    }

    /** Counts the fetches broadcast from now on: those of the category named, or all for null. */
    static int[] fetches(String catName) {
        // The array lets the anonymous receiver count while the caller reads or zeroes it; a null
        // catName counts every fetch, and the receiver stays registered to the end of the test.
        int[] fetched = new int[1];
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (catName == null || catName.equals(intent.getStringExtra("catName"))) fetched[0]++;
            }
        }, new IntentFilter("com.talvatix.fetchstores.fetched"));
        return fetched;
    }

    @Test
    public void categoryTabListsItsFetchedStoriesAsCards() throws Exception {
        Host.boot();
        // 5103 is stored beforehand as read and with an old modification date, so the fetch
        // updates it rather than adding it, and its card is gray.
        Post read = Ui.post("5103", "stale title", "", Ui.now());
        read.setModDate("2000-01-01 10:00:00");
        read.setStoryRead(true);
        Ui.store(read);

        TalrafenMainActivity a = Ui.main(null, 12).get();
        RecyclerView rv = Ui.list(a);
        // Ten stories in twelve rows, with ad rows after the first and the seventh story.
        assertEquals(titles("5101", "ad", "5102", "5103", "5104", "5105", "5106", "5107", "ad", "5108", "5109", "5110"), Ui.titles(rv));
        // The first card's image is 200 dp high, converted to pixels by the display density,
        // within half a pixel.
        assertEquals(200 * a.getResources().getDisplayMetrics().density, Ui.card(rv, 0).mImageView.getLayoutParams().height, 0.5);
        assertTrue(Ui.card(rv, 1).itemView.findViewById(R.id.nativeAdView) != null);
        assertNotEquals(Color.GRAY, Ui.card(rv, 2).mTxtTitle.getCurrentTextColor());
        assertEquals(Color.GRAY, Ui.card(rv, 3).mTxtTitle.getCurrentTextColor());
        // Either 9 or 8 new stories is accepted, with one updated story, the stored 5103, in both.
        assertTrue(ShadowToast.showedToast("முதன்மைச் செய்திகள் : 9 new stories, 1 updated story")
                || ShadowToast.showedToast("முதன்மைச் செய்திகள் : 8 new stories, 1 updated story"));

        // another tab lists only its own category
        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(1);
        assertTrue(Host.runUntil(() -> Ui.titles(Ui.list(a)).equals(titles("5101"))));
    }

    @Test
    public void pullToRefreshFetchesAFeedAtMostOnceIn20Seconds() throws Exception {
        Host.boot();
        TalrafenMainActivity a = Ui.main(null, 12).get();
        // Counts only this category's fetches; the five runOnce calls come before 5110 is deleted
        // and the count is zeroed.
        int[] fetched = fetches("முதன்மைச் செய்திகள்");
        for (int i = 0; i < 5; i++) Host.runOnce(); // the fetches of the start end
        // With 5110 gone the list drops to 11 rows; the refresh right after still broadcasts a
        // fetch but does not bring 5110 back, being within 20 seconds of the start's fetch.
        Ui.db(d -> {
            d.deletePostWithId("5110");
            return null;
        });
        assertTrue(Host.runUntil(() -> Ui.list(a).getAdapter().getItemCount() == 11));
        fetched[0] = 0;

        Ui.shownTab(a).onRefresh();
        assertTrue(Host.runUntil(() -> fetched[0] >= 1));
        assertNull(Ui.post("5110"));

        // Moving this feed's time stamp back 20 seconds lets the next refresh refetch it: 5110
        // returns as 1 new story and the list is back to 12 rows.
        new MNSettings(a).resetTimeLapseForKey("http://www.newsportal.example/?feed=rss2&cat=latest", -20);
        Ui.shownTab(a).onRefresh();
        assertTrue(Host.runUntil(() -> Ui.titles(Ui.list(a)).size() == 12));
        assertEquals("முதன்மைச் செய்திகள் : 1 new story", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchNarrowsTheListToStoriesWhoseTitleOrCategoriesHoldTheText() throws Exception {
        Host.boot();
        TalrafenMainActivity a = Ui.main(null, 12).get();
        RecyclerView rv = Ui.list(a);
        MenuItem item = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();

        // A word from a title finds 5103 alone; a category name finds 5104 and 5110 with an ad row
        // kept between them.
        search.setQuery("மதுரை", false);
        assertTrue(Host.runUntil(() -> Ui.titles(rv).equals(titles("5103"))));
        search.setQuery("கலையுலகம்", false);
        assertTrue(Host.runUntil(() -> Ui.titles(rv).equals(titles("5104", "ad", "5110"))));
        // later saves, as the tabs' fetches make them, bring back neither the earlier query nor
        // the whole tab
        for (int i = 0; i < 5; i++) {
            // Saving 5101, which the query leaves out, five times, with three 100 ms pauses after
            // each, must leave the filtered rows unchanged each time.
            Ui.store(Ui.post("5101"));
            for (int j = 0; j < 3; j++) {
                Thread.sleep(100);
                Host.runOnce();
            }
            assertEquals(titles("5104", "ad", "5110"), Ui.titles(rv));
        }
        // Collapsing the search brings back all 12 rows.
        item.collapseActionView();
        assertTrue(Host.runUntil(() -> Ui.titles(Ui.list(a)).size() == 12));
    }
}
