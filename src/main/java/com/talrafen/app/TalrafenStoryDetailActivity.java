/*
 * Shows stories in a pager and opens a single story by sid, either from the local post store or by
 * fetching it from the server. getStoryFromServer registers the inherited receiver for the
 * fetched-stories broadcast, shows a progress dialog and starts the fetch service with a feed
 * query built from the sid. showPushedStory reads the stored post on a worker thread, restarts
 * this activity with a one-post list at position 0, and unregisters that receiver. The pager
 * adapter builds one page fragment for each entry of the inherited mPosts list.
 */
package com.talrafen.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvatix.mnewsapp.MNStoryDetailActivity;
import com.talvatix.mnewsapp.pull.MNFetchStoriesService;
import com.talvatix.mnewsapp.utils.MNTamilProgressDialog;
import com.talvatix.mnewsapp.utils.MNUtils;
import com.talrafen.app.data.Post;
import com.talrafen.app.data.PostsDatabase;

import java.util.ArrayList;

public class TalrafenStoryDetailActivity extends MNStoryDetailActivity {

    private static final String TAG = TalrafenStoryDetailActivity.class.getSimpleName();
    boolean moveToSelectedStory = true;

    @Override
    public void showPushedStory( String sid ) {
        Log.d(TAG, "Showing pushed story with sid " + sid);
        // The store lookup runs on a new thread, so the database is not queried on the main
        // thread. The post is packed as a one-element list under "POSTS" with position 0, so the
        // new activity opens on it.
        new Thread( () -> {
            Post post = PostsDatabase.getInstance(TalrafenStoryDetailActivity.this).postDao().postWithId(sid);
            ArrayList<Post> posts = new ArrayList<>();
            posts.add( post );
            Bundle b = new Bundle();
            b.putString( ARG_CATEGORY_TITLE, "Fetured Story"  );
            b.putString( ARG_STORY_ID, sid );
            b.putParcelableArrayList( "POSTS", posts );
            b.putInt( ARG_POSITION, 0 );
            Intent intent = new Intent(TalrafenStoryDetailActivity.this, TalrafenStoryDetailActivity.class);
            intent.putExtras(b);
            startActivity(intent);

        } ).start();

        // This pairs with the registration in getStoryFromServer, so fetch results stop being
        // handled once a story is being shown.
        LocalBroadcastManager.getInstance(this).unregisterReceiver( mStoryFetchedMessageReceiver );

    }

    @Override
    public void getStoryFromServer( String sid ) {
        LocalBroadcastManager.getInstance(this).registerReceiver(mStoryFetchedMessageReceiver,
                new IntentFilter( MNFetchStoriesService.MSG_STORIES_FETCHED ) );
        if ( MNUtils.useGlyphEncoding() )
            mProgressDialog = new MNTamilProgressDialog( this );
        else
            mProgressDialog = new ProgressDialog( this );

        mProgressDialog.setMessage( getString( R.string.linked_downloading ) );
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();

        // The sid fills a single-post feed query, so the service fetches just that story. The
        // lapse check is passed as false and the sid as the pushed sid, unlike the category
        // refresh in the list fragment, which passes true and an empty sid.
        String linkedStoryUrl = String.format( "http://www.newsportal.example/?feed=rss2&p=%s&withoutcomments=1", sid );
        Intent i = new Intent( this, TalrafenFetchPostsService.class );
        i.putExtra( MNFetchStoriesService.EXTRA_FEED_URL, linkedStoryUrl );
        i.putExtra( MNFetchStoriesService.EXTRA_CHECK_LAPSE, false );
        i.putExtra( MNFetchStoriesService.EXTRA_PUSHED_SID, sid );
        startService( i );
    }

    @Override
    protected TalrafenViewPagerAdapter getPagerAdapter() {
        return new TalrafenViewPagerAdapter( this );
    }

    protected class TalrafenViewPagerAdapter extends ScreenSlidePagerAdapter {

        public TalrafenViewPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int i) {
            // Page i shows entry i of mPosts, and getItemCount keeps i inside that list.
            return TalrafenStoryPageFragment.create( mPosts.get( i ) );
        }

        @Override
        public int getItemCount() {
            // A null post list gives an empty pager instead of failing.
            if (mPosts != null)
                return mPosts.size();
            else
                return 0;
        }
    }

}
