/*
 * Abstract base for story list fragments whose view is a single RecyclerView. Subclasses must
 * supply the search-query and swipe-to-refresh callbacks the class declares.
 */
package com.talvatix.mnewsapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talvatix.mnewsapp.utils.MNSettings;

public abstract class StoryListFragment extends Fragment
        implements SearchView.OnQueryTextListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = StoryListFragment.class.getSimpleName();

    protected MNSettings mSettings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The cast only holds if the layout's root is a RecyclerView. attachToRoot is false
        // because the fragment manager adds the returned view to the container.
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(
                R.layout.fragment_story_list, container, false);

        return recyclerView;
    }
}
