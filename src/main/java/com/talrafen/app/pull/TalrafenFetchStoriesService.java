/*
 * Plugs a section-aware RSS handler into the inherited story fetching; the saveStories override
 * only writes a debug log line.
 */
package com.talrafen.app.pull;

import android.util.Log;

import com.talvatix.mnewsapp.data.Story;
import com.talvatix.mnewsapp.pull.MNFetchStoriesService;
import com.talvatix.mnewsapp.pull.MNRssHandler;

import java.util.List;

public class TalrafenFetchStoriesService extends MNFetchStoriesService {
    private static final String TAG = TalrafenFetchStoriesService.class.getSimpleName();

    @Override
    protected MNRssHandler getRssHandler(int currentSectionId) {
        // A new handler is built for each call, so per-feed parse state is never shared, and it
        // carries the section id for category lookups.
        return new TalrafenRssHandler(currentSectionId);
    }

    @Override
    protected void saveStories(List<Story> result) {
        Log.d(TAG, "I need to save the stories");
    }
}
