/*
 * Each batch of stories parsed by the section's RSS handler reaches postNotification. It looks up
 * every story by sid in the posts table and builds the outgoing Post list, counting new and
 * already stored stories. It then sends the list in one local broadcast, together with the section
 * id, category name and pushed sid held by the base service. A non-empty pushed sid marks a
 * request for a single story by id, which the main activity starts and listens for.
 */
package com.talrafen.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvatix.mnewsapp.data.Story;
import com.talvatix.mnewsapp.pull.MNFetchStoriesService;
import com.talvatix.mnewsapp.pull.MNRssHandler;
import com.talrafen.app.data.Post;
import com.talrafen.app.data.PostDao;
import com.talrafen.app.data.PostsDatabase;
import com.talrafen.app.pull.TalrafenRssHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns each fetched batch of stories into Post objects and broadcasts them locally. Only a story
 * fetched by id is written to the database here; otherwise it is only read, to compare against
 * stored rows and keep per-user flags.
 */
public class TalrafenFetchPostsService extends MNFetchStoriesService {
    private static final String TAG = TalrafenFetchPostsService.class.getSimpleName();
    /**
     * Taken from the database singleton at the start of each non-null batch and used for the
     * per-story lookups.
     */
    private PostDao postDao;

    @Override
    protected MNRssHandler getRssHandler(int mSectionId) {
        // A new handler is made on each call, bound to the section id being fetched.
        return new TalrafenRssHandler(mSectionId);
    }

    /**
     * Left empty, so the saveAll in postNotification for a pushed sid is this service's only
     * database write.
     */
    @Override
    protected void saveStories(List<Story> stories) {
        // do nothing
    }

    @Override
    protected void postNotification(List<Story> stories) {

        // A broadcast is still sent for a null batch, with an empty list and both counts at zero.
        ArrayList<Post> posts = new ArrayList<>();

        int insertCount = 0;
        int updateCount = 0;

        if (stories != null) {
            postDao = PostsDatabase.getInstance(getApplicationContext()).postDao();

            for (Story story : stories) {

                // Null when the sid has never been stored; the result decides both the skip below
                // and which flags the new Post keeps.
                Post storedPost = postDao.postWithId(story.getSid());
                if (storedPost != null) {
                    Log.d(TAG, String.format("Sid : %s, SectionID %d|%d, Catflags %d|%d",
                            storedPost.getSid(), story.getSectionId(),
                            storedPost.getSectionId(), story.getCatflags(),
                            storedPost.getCatFlags()));
                }
                // A story is unchanged only when its sid, modification date, section and category
                // flags all match the stored row. Take a batch of three: one stored and unchanged,
                // one stored with a new date, one new. Two posts go out, with one update and one
                // insert. A batch of one unchanged story still goes out and counts as an update.
                if (storedPost != null &&
                        story.getSid().equals(storedPost.getSid()) &&
                        story.getModdate().equals(storedPost.getModDate()) &&
                        story.getSectionId() == storedPost.getSectionId() &&
                        story.getCatflags() == storedPost.getCatFlags()) {
                    Log.d(TAG, "Story with SID " + story.getSid() + " : '" +
                            story.getTitle() + "' exists and did not change - skipping" );
                    // a lone story is passed on even when unchanged
                    if (stories.size() > 1) continue;
                }

                // Every field comes from the fetched story, so the post carries what the feed
                // sent, not the stored content.
                Post post = new Post(story.getSid(), story.getTitle(), story.getContent());
                post.setAuthor(story.getAuthor());
                post.setPubDate(story.getPubdate());
                post.setModDate(story.getModdate());
                post.setTnailUrl(story.getTnurl());
                post.setStoryUpdated(story.isUpdated());
                post.setWebUrl(story.getLink());
                post.setFullImageUrl(story.getImageurl());
                post.setSectionId(story.getSectionId());
                post.setCatFlags(story.getCatflags());
                post.setHasVideo(story.hasVideo());
                post.setStoryFeatured(story.isFeatured());
                post.setPhotoNews(story.isPhotoNews());
                post.setSearchTags(story.getSearchTags());

                if (storedPost != null) {
                    //existing story updated
                    Log.d(TAG, "Story '" + story.getTitle() + "' is already in the database");
                    // Read and favourite marks exist only on the device, so they are carried over
                    // from the stored row rather than reset.
                    post.setStoryRead(storedPost.isStoryRead());
                    post.setStoryFavorite(storedPost.isStoryFavorite());
                    updateCount++;
                } else {
                    //new story
                    Log.d(TAG, "Story '" + story.getTitle() + "' is NOT in the database");
                    post.setStoryFavorite(false);
                    post.setStoryRead(false);
                    insertCount++;
                }
                Log.d(TAG, "Adding post " +
                        post.getSid() + " PubDate: " + post.getPubDate() +
                        " Title: '" + post.getTitle() + "' in section " +
                        post.getSectionId() + " with catflags " + post.getCatFlags());
                posts.add(post);
            }
        }

        Log.d(TAG, "Posting notification for " + mCatName + " which has " + posts.size() + " posts");

        Bundle bundle = new Bundle();
        // Receivers read the list under this key; showPushedStory passes its list to the detail
        // screen under the same key.
        bundle.putParcelableArrayList("POSTS", posts);
        bundle.putInt(EXTRA_SECTION_ID, mSectionId);
        bundle.putString(EXTRA_CAT_NAME, mCatName);

        // Only posts that made it into the list are counted; skipped unchanged stories add to
        // neither count.
        bundle.putInt(EXTRA_ITEMS_INSERTED, insertCount);
        bundle.putInt(EXTRA_ITEMS_UPDATED, updateCount);
        bundle.putString(EXTRA_PUSHED_SID, mPushedSid);

        // A story fetched by id is stored before the broadcast, as its receivers look it up at once
        if (mPushedSid != null && mPushedSid.length() > 0) {
            PostsDatabase.getInstance(getApplicationContext()).postDao().saveAll(posts);
        }

        // This action string must match the IntentFilter that TalrafenMainActivity registers in
        // getStoryFromServer.
        Intent intent = new Intent(MSG_STORIES_FETCHED);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
