package com.talrafen.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.talrafen.app.data.Post;
import com.talrafen.app.data.PostDao;
import com.talrafen.app.data.PostsDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.Function;

/** What the UI tests do again and again: find the shown list and page, tap, read the store. */
final class Ui {

    /** Starts the main screen and runs it until its shown tab lists at least n cards. */
    static ActivityController<TalrafenMainActivity> main(Intent intent, int n) throws Exception {
        ActivityController<TalrafenMainActivity> c = Robolectric.buildActivity(TalrafenMainActivity.class, intent).setup();
        assertTrue(Host.runUntil(() -> list(c.get()) != null && list(c.get()).getAdapter().getItemCount() >= n));
        return c;
    }

    static TalrafenStoryListFragment shownTab(FragmentActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof TalrafenStoryListFragment && f.isMenuVisible() && f.getView() != null) {
                return (TalrafenStoryListFragment) f;
            }
        }
        return null;
    }

    static RecyclerView list(FragmentActivity a) {
        TalrafenStoryListFragment f = shownTab(a);
        return f == null ? null : f.getView().findViewById(R.id.recyclerview);
    }

    /** A card made and bound for the adapter position, as the list would. */
    static PostsAdapter.PostViewHolder card(RecyclerView rv, int position) {
        PostsAdapter adapter = (PostsAdapter) rv.getAdapter();
        PostsAdapter.PostViewHolder h = adapter.createViewHolder(rv, adapter.getItemViewType(position));
        adapter.bindViewHolder(h, position);
        return h;
    }

    /** The titles of the cards, "ad" for an ad card. */
    static List<String> titles(RecyclerView rv) {
        List<String> titles = new ArrayList<>();
        for (int p = 0; p < rv.getAdapter().getItemCount(); p++) {
            titles.add(rv.getAdapter().getItemViewType(p) == 2 ? "ad" : card(rv, p).mTxtTitle.getText().toString());
        }
        return titles;
    }

    /** Taps the card at the position and gives the activity it started. */
    static Intent tap(RecyclerView rv, int position) throws Exception {
        rv.scrollToPosition(position);
        Host.runOnce();
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next activity started, as the app's threads may start it a little later. */
    static Intent started() throws Exception {
        Intent[] next = new Intent[1];
        assertTrue(Host.runUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        return next[0];
    }

    static TalrafenStoryDetailActivity open(Intent intent) {
        return Robolectric.buildActivity(TalrafenStoryDetailActivity.class, intent).setup().get();
    }

    static Fragment page(FragmentActivity a, int position) throws Exception {
        Host.runOnce();
        return a.getSupportFragmentManager().findFragmentByTag("f" + position);
    }

    static WebView web(Fragment page) {
        return page.getView().findViewById(R.id.story);
    }

    static String html(Fragment page) {
        return shadowOf(web(page)).getLastLoadDataWithBaseURL().data;
    }

    /** Picks an item of the page's toolbar menu. */
    static void act(Fragment page, int item) {
        ((Toolbar) page.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
    }

    static boolean visible(Fragment page, int item) {
        return ((Toolbar) page.getView().findViewById(R.id.toolbar)).getMenu().findItem(item).isVisible();
    }

    /** Runs a query on the store off the main thread, as Room requires. */
    static <T> T db(Function<PostDao, T> query) {
        PostDao dao = PostsDatabase.getInstance(RuntimeEnvironment.getApplication()).postDao();
        FutureTask<T> task = new FutureTask<>(() -> query.apply(dao));
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
    }

    static Post post(String sid) {
        return db(d -> d.postWithId(sid));
    }

    static Post post(String sid, String title, String content, String pubDate) {
        Post p = new Post(sid, title, content);
        p.setPubDate(pubDate);
        p.setModDate(pubDate);
        p.setSectionId(1);
        p.setCatFlags(64);
        return p;
    }

    static void store(Post... posts) {
        db(d -> {
            d.saveAll(List.of(posts));
            return null;
        });
    }
}
