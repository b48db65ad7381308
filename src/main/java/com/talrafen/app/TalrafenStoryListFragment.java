/*
 * Shows one category's posts in a pull-to-refresh list fed by a view model, with a search box that
 * swaps the query being observed. Arguments read in onAttach choose the section and category.
 * setupRecyclerView picks favourites, photo news or the category query and observes it. Each
 * search replaces that observation with a text search until the search view collapses and
 * closeSearch restores the section's query. Each resume registers a broadcast receiver and starts
 * the fetch service. Each broadcast makes the receiver save any received posts through the view
 * model and stop the refresh animation; the receiver is unregistered on pause.
 */
package com.talrafen.app;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talvatix.mnewsapp.StoryListFragment;
import com.talvatix.mnewsapp.data.Constants;
import com.talvatix.mnewsapp.pull.MNFetchStoriesService;
import com.talvatix.mnewsapp.setup.SectionsAndCategories;
import com.talvatix.mnewsapp.utils.MNSettings;
import com.talvatix.mnewsapp.utils.MNUtils;
import com.talrafen.app.data.Post;

import java.util.List;

public class TalrafenStoryListFragment extends StoryListFragment implements
        SearchView.OnQueryTextListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = TalrafenStoryListFragment.class.getSimpleName();
    private ProgressDialog mProgressDialog;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /*
     * The fragment's RecyclerView.
     */
    private RecyclerView rv;

    /*
     * The Adapter which will be used to populate the RecyclerView with
     * Views.
     */
    private PostsAdapter postsAdapter;

    /*
     * Search variables
     */
    private SearchView mSearchView;
    private String mSearchText = "";

    // Identifiers of category
    private int mCatFlag;
    /**
     * Set from the fragment arguments in onAttach, which runs before onCreateView, so
     * setupRecyclerView already sees the section and category.
     */
    private int mSectionId;
    private String mCatName;
    private String mCatLabel;
    /**
     * Night mode as it was when the list was last styled. onResume compares it with the settings
     * to restyle after a change.
     */
    private boolean mCurrentlyInNightMode;
    /**
     * Obtained with ViewModelProviders.of(this), so repeated setupRecyclerView calls get the same
     * instance while the fragment lives.
     */
    private PostViewModel postViewModel;
    // The posts shown: the section's list or the last search; only one is observed at a time
    private LiveData<List<Post>> mShownPosts;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // The inflated root is the SwipeRefreshLayout itself, and it is returned as the fragment's
        // view.
        mSwipeRefreshLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.fragment_story_list, container, false);
        mSwipeRefreshLayout.setOnRefreshListener( this );
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource( R.color.color_accent );
        mSwipeRefreshLayout.setColorSchemeResources( R.color.color_white, R.color.color_white, R.color.color_white );
        // Set the adapter
        rv = mSwipeRefreshLayout.findViewById( R.id.recyclerview );

        setupRecyclerView( rv );
        mSettings = new MNSettings( getActivity() );
        mCurrentlyInNightMode = mSettings.inNightMode();
        // Only a black background is set here; the day background is left to the layout, while
        // onResume sets either colour after a change.
        if ( mCurrentlyInNightMode ) {
            rv.setBackgroundColor( Color.BLACK );
        }

        return mSwipeRefreshLayout;
    }

    /**
     * Builds a fresh adapter and swaps the observed LiveData on each call. It therefore also
     * restores the section's list after a search and rebuilds the list after a night-mode change.
     */
    protected void setupRecyclerView( RecyclerView rv ) {
        rv.setLayoutManager( new LinearLayoutManager( rv.getContext() ) );
        rv.setHasFixedSize(false);

        Log.d(TAG, "Initialising PostsAdapter for sec " + mSectionId + ", cat " + mCatFlag );
        postsAdapter = new PostsAdapter( getContext() );
        postsAdapter.setSectionId( mSectionId );
        rv.setAdapter( postsAdapter );

        postViewModel = ViewModelProviders.of( this ).get( PostViewModel.class );
        // Old observers are removed first, so a previous query, whether a section list or a
        // search, can no longer push its rows into the new adapter.
        if ( mShownPosts != null ) {
            mShownPosts.removeObservers( this );
        }
        // Favourites and photo news use their own queries with equal thumbnails. Any other section
        // is filtered by section id and category flag.
        if ( mSectionId == Constants.SECTION_ID_FAVORITES ) {
            // Favourites section
            postsAdapter.setEqualThumbnails( true );
            mShownPosts = postViewModel.favouritePosts();
        }
        else if  ( mSectionId == Constants.SECTION_ID_PHOTOS ) {
            // Photo news section
            postsAdapter.setEqualThumbnails( true );
            mShownPosts = postViewModel.photoNews();
        }
        else {
            mShownPosts = postViewModel.postsWithCatflagsInSection( mSectionId, mCatFlag );
        }
        // observe(this, ...) ties delivery to the fragment's lifecycle, and each emitted list is
        // handed to the adapter's setData.
        mShownPosts.observe( this, posts -> { postsAdapter.setData( posts ); } );
    }


    @Override
    public void onAttach( Context context ) {
        super.onAttach( context );
        // The creator must set arguments on the fragment; without a Bundle these calls throw a
        // NullPointerException.
        mSectionId = getArguments().getInt( TalrafenMainActivity.PARAM_SEC_ID );
        mCatFlag = getArguments().getInt( TalrafenMainActivity.PARAM_CAT_FLAG );
        mCatName = getArguments().getString( TalrafenMainActivity.PARAM_CAT_NAME );
        mCatLabel = getArguments().getString( TalrafenMainActivity.PARAM_CAT_LABEL );
    }

    @Override
    public void onResume() {
        super.onResume();
        // If night mode changed while the fragment was paused, the background is switched and
        // setupRecyclerView rebuilds the adapter and re-observes. This also drops any active
        // search.
        if ( mCurrentlyInNightMode != mSettings.inNightMode() ) {
            mCurrentlyInNightMode = mSettings.inNightMode();
            RecyclerView rv = mSwipeRefreshLayout.findViewById(R.id.recyclerview);
            rv.setBackgroundColor(mCurrentlyInNightMode?Color.BLACK:Color.WHITE);
            setupRecyclerView(rv);
        }
        // Registered on every resume and unregistered in onPause, so broadcasts are handled only
        // while this fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver( mStoriesUpdatedMessageReceiver,
                        new IntentFilter( MNFetchStoriesService.MSG_STORIES_FETCHED) );

        Log.d(TAG, "Calling onRefesh in cat " + mCatName );
        // Force a fetch on every resume
        onRefresh();

    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver( mStoriesUpdatedMessageReceiver );
        // Broadcasts sent after unregistering are not received here, so the spinner is stopped now
        // instead of waiting for the receiver.
        closeRefreshAnimation();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_actions, menu);

        MenuItem item = menu.findItem(R.id.action_search);

        // The search widget is the menu item's action view, and this fragment listens to its text.
        mSearchView = (SearchView) item.getActionView();
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The soft keyboard is forced open each time the search field gains focus.
                if ( hasFocus ) {
                    InputMethodManager inputMethodManager = (InputMethodManager)
                            getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );
                    inputMethodManager.toggleSoftInput( InputMethodManager.SHOW_FORCED, 0 );
                }
            }
        });
        // Collapsing the search action restores the section's list through closeSearch. Returning
        // true from both callbacks lets the action view expand and collapse.
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) { return true; }          // Return true to expand action view

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                closeSearch();
                return true;    // Return true to collapse action view
            }
        });

        super.onCreateOptionsMenu( menu, inflater );

    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every change of text reruns the search, so the list follows the text as it is typed.
        mSearchText = newText;
        getPostsWithSearchText( newText );
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Focus is cleared after submit, and the search is rerun with the submitted text, which
        // onQueryTextChange has normally already applied.
        mSearchView.clearFocus();
        getPostsWithSearchText( query );
        return true;
    }

    private void getPostsWithSearchText( String searchText ) {
        // The text is wrapped in percent signs on both sides; for example "rain" becomes "%rain%".
        String searchTextWithWildCard = "%" + searchText + "%";
        // The current query's observers are removed before it is replaced, so only search results
        // reach the adapter. mShownPosts is set by setupRecyclerView, which onCreateView runs
        // before the menu can be used.
        mShownPosts.removeObservers( this );
        mShownPosts = postViewModel.getSearchedPosts( searchTextWithWildCard );
        mShownPosts.observe( TalrafenStoryListFragment.this, new Observer<List<Post>>() {
            @Override
            public void onChanged(List<Post> posts) {
                // A null emission is skipped, leaving the previous rows on screen.
                if ( posts == null )
                    return;
                postsAdapter.setData( posts );
            }
        });
    }

    private void closeSearch() {
        mSearchText = "";
        // The section's list is shown again
        setupRecyclerView( rv );
    }

    // Broadcast listener for "stories updated" message
    private BroadcastReceiver mStoriesUpdatedMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast is expected to carry extras. Absent counts read as 0 from getInt,
            // which leads to the "nothing new" branch.
            Bundle data = intent.getExtras();
            int insertCount = data.getInt( MNFetchStoriesService.EXTRA_ITEMS_INSERTED );
            int updateCount = data.getInt( MNFetchStoriesService.EXTRA_ITEMS_UPDATED );
            String catName = data.getString( MNFetchStoriesService.EXTRA_CAT_NAME );
            String catLabel = data.getString( MNFetchStoriesService.EXTRA_CAT_LABEL );
            // Relevance compares category names. A null mCatName makes every broadcast irrelevant,
            // so no toast is shown and no dialog is dismissed.
            boolean isRelevantMessage = (mCatName != null && mCatName.equals(catName));

            // For example, inserted=3 and updated=0 saves the posts and shows the toast on the
            // matching tab. Zero and zero only logs.
            if ( insertCount > 0 || updateCount > 0 ) {
                // Save the received posts so the list gets updated
                List<Post> posts = data.getParcelableArrayList( "POSTS" );
                Log.d(TAG, "Received " + posts.size() + " stories" );
                postViewModel.saveAll( posts );
                Log.d(TAG, "Stories updated message received in " + mCatName +
                        " ... for this cat? " + (isRelevantMessage?"Yes":"No") );
                Log.d(TAG, "... inserted=" + insertCount + ", updated=" + updateCount );
                // Create the message to let user know through Toast; every tab gets the
                // broadcast, and only the fetched category's tab tells of it
                String message = MNUtils.formatNewItemsFetched(
                        getActivity(), mCatName, insertCount, updateCount);
                if ( isRelevantMessage ) {
                    Toast.makeText( getActivity(), message, Toast.LENGTH_SHORT ).show();
                }
            } else {
                Log.d(TAG, "... nothing new in " + mCatName);
            }
            // The spinner is stopped on every broadcast, relevant or not, whether or not anything
            // changed.
            closeRefreshAnimation();
            if ( isRelevantMessage && mProgressDialog != null ) {
                Log.d(TAG, "... dismissing progress dialog");
                mProgressDialog.dismiss();
            }
        }
    };

    @Override
    public void onRefresh() {
        // Fetch news for this category
        if ( mCatName != null ) {
            // The category is looked up by name within this section, and its feed URL becomes the
            // fetch target.
            SectionsAndCategories.Category category = SectionsAndCategories.getInstance().getCategoryInSection( mCatName, mSectionId );
            String catFeedUrl = category.catFeed;
            Log.d(TAG, "Let's fetch all stories for section " + mSectionId + " here from URL " + category.catFeed );
            Intent i = new Intent(getActivity(), TalrafenFetchPostsService.class);
            i.putExtra( MNFetchStoriesService.EXTRA_CAT_NAME, mCatName);
            i.putExtra( MNFetchStoriesService.EXTRA_CAT_LABEL, mCatLabel);
            i.putExtra(MNFetchStoriesService.EXTRA_SECTION_ID, mSectionId);
            i.putExtra(MNFetchStoriesService.EXTRA_FEED_URL, catFeedUrl);
            // A lapse check of true and an empty pushed sid set this apart from the single-story
            // fetch in the detail activity, which passes false and the story's sid.
            i.putExtra(MNFetchStoriesService.EXTRA_CHECK_LAPSE,true);
            i.putExtra(MNFetchStoriesService.EXTRA_PUSHED_SID, "");
            getActivity().startService(i);
        }
    }

    private void closeRefreshAnimation() {
        // The null check covers a broadcast or a pause that comes before onCreateView has inflated
        // the layout.
        if ( mSwipeRefreshLayout != null ) {
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.destroyDrawingCache();
            mSwipeRefreshLayout.clearAnimation();
        }
    }
}
