/*
 * Checks PostsAdapter's layout of cards and ads, a card's date and icons, and the stories a tap
 * passes on. adapter fills it with posts titled p0, p1 and so on. list attaches it to a
 * RecyclerView with a linear layout so holders can be bound. places renders each position as its
 * view type and bound title. Ads and the featured first card depend on the stored subscription and
 * admin settings and on the section.
 */
package com.talrafen.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.format.DateUtils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrafen.app.data.Post;
import com.talvatix.mnewsapp.utils.MNSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PostsAdapterTest {

    /**
     * A started plain activity gives the adapter its context and records the activities a tap
     * starts.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    PostsAdapter adapter(int posts) {
        List<Post> list = new ArrayList<>();
        for (int i = 0; i < posts; i++) list.add(Ui.post("" + i, "p" + i, "", "2024-01-01 10:00:00"));
        PostsAdapter adapter = new PostsAdapter(activity);
        adapter.setData(list);
        return adapter;
    }

    RecyclerView list(PostsAdapter adapter) {
        RecyclerView rv = new RecyclerView(activity);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.setAdapter(adapter);
        return rv;
    }

    /** Each position's view type, and the title it binds ("-" for an ad card). */
    String places(PostsAdapter adapter) {
        RecyclerView rv = list(adapter);
        StringBuilder places = new StringBuilder();
        for (int p = 0; p < adapter.getItemCount(); p++) {
            int type = adapter.getItemViewType(p);
            // Type 2 is the ad card, which has no title; type 1 is the featured first card and
            // type 0 a normal card.
            places.append(type).append(':').append(type == 2 ? "-" : Ui.card(rv, p).mTxtTitle.getText()).append(' ');
        }
        return places.toString().trim();
    }

    @Test
    public void firstCardIsFeaturedAndAnAdCardTakesEvery7thPlaceWhenAdsShow() throws Exception {
        Host.boot();
        PostsAdapter ads = adapter(10);
        // With 10 posts and ads shown there are 12 positions: p0 featured at 0, ads at 1 and 8,
        // seven places apart, and the posts around them.
        assertEquals("1:p0 2:- 0:p1 0:p2 0:p3 0:p4 0:p5 0:p6 2:- 0:p7 0:p8 0:p9", places(ads));
        // Section 4 with equal thumbnails shows neither ads nor a featured card.
        ads.setSectionId(4); // Favourites
        ads.setEqualThumbnails(true);
        assertEquals("0:p0 0:p1 0:p2 0:p3 0:p4 0:p5 0:p6 0:p7 0:p8 0:p9", places(ads));

        MNSettings settings = new MNSettings(activity);
        settings.setSubscribed(true);
        // A subscriber still gets the featured card but no ads. An admin user gets no ads either,
        // so the count stays at the 10 posts.
        assertEquals("1:p0 0:p1 0:p2 0:p3 0:p4 0:p5 0:p6 0:p7 0:p8 0:p9", places(adapter(10)));
        settings.setSubscribed(false);
        settings.setAdminUser(true);
        assertEquals(10, adapter(10).getItemCount());
    }

    @Test
    public void cardTellsHowLongAgoItWasPublishedAndShowsItsIcons() throws Exception {
        Host.boot();
        // Uses 12:30 today once it is 13:00 or later, otherwise 12:30 yesterday, so the date is
        // always at least 30 minutes in the past.
        Calendar published = Calendar.getInstance(); // at 12:30, the last time within a day
        if (published.get(Calendar.HOUR_OF_DAY) < 13) published.add(Calendar.DAY_OF_MONTH, -1);
        published.set(Calendar.HOUR_OF_DAY, 12);
        published.set(Calendar.MINUTE, 30);
        Post post = Ui.post("1", "p", "", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(published.getTime()));
        post.setHasVideo(true);
        post.setPhotoNews(true);
        post.setStoryFavorite(true);
        PostsAdapter adapter = new PostsAdapter(activity);
        adapter.setData(new ArrayList<>(List.of(post)));

        PostsAdapter.PostViewHolder card = Ui.card(list(adapter), 0);
        // The card shows the relative time span at minute resolution, computed here the same way
        // from the same instant.
        assertEquals(DateUtils.getRelativeTimeSpanString(published.getTimeInMillis(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, 0), card.mTxtPubDate.getText().toString());
        assertEquals("\uEF60\uEF61\uF0AB", card.mTxtIcons.getText().toString()); // video, camera, star
    }

    Intent tap(PostsAdapter adapter, int position) {
        // Clicking a bound card's view stands for the tap, and the story screen's intent is then
        // read from the activity's shadow.
        Ui.card(list(adapter), position).itemView.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    static String window(Intent story) {
        ArrayList<Post> posts = story.getParcelableArrayListExtra("POSTS");
        // Summarises a tap as the number of posts passed on, the first one's title, and the tapped
        // post's index among them.
        return posts.size() + " from " + posts.get(0).getTitle() + " at " + story.getIntExtra("args_post_position", -1);
    }

    @Test
    public void tapPassesAtMost50StoriesAroundTheTappedOne() throws Exception {
        Host.boot();
        // Subscribing removes the ads, so each adapter position equals the post's index.
        new MNSettings(activity).setSubscribed(true); // positions are the posts' places
        PostsAdapter adapter = adapter(120);
        // The window is 50 posts starting 25 before the tapped one: tapping 60 passes p35 to p84
        // with the tap at 25. Near the start it is clamped to p0, so a tap at 10 sits at index 10.
        // Near the end it runs to the last post, so a tap at 110 passes the 35 posts from p85, and
        // a list of 30 is passed whole.
        assertEquals("50 from p35 at 25", window(tap(adapter, 60)));
        assertEquals("50 from p0 at 25", window(tap(adapter, 25)));
        assertEquals("50 from p0 at 10", window(tap(adapter, 10)));
        assertEquals("35 from p85 at 25", window(tap(adapter, 110)));
        assertEquals("30 from p0 at 20", window(tap(adapter(30), 20)));
    }
}
