/*
 * Gets a ViewPager2's RecyclerView and attaches a listener that cancels any drag that starts
 * across the list's scroll axis. The enforcer records where each gesture began and how far it
 * moved through the touch-intercept callback. It makes its decision when the scroll state moves
 * from idle to dragging.
 */
package com.talvatix.mnewsapp;

import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Helpers for the RecyclerView inside a ViewPager2.
 */
public class RecyclerViewUtils {

    /** The pager's inner RecyclerView, its only child. */
    public static RecyclerView getRecyclerView(ViewPager2 viewPager) {
        // The cast throws ClassCastException if child 0 is not a RecyclerView.
        return (RecyclerView) viewPager.getChildAt(0);
    }

    /**
     * Keeps one touch gesture to one direction: a drag that starts more across the list's
     * direction than along it does not scroll the list, so a page's own scrolling keeps it.
     */
    public static void enforceSingleScrollDirection(RecyclerView recyclerView) {
        // One object serves both roles, since the deltas the touch callback records feed the
        // scroll callback's decision.
        SingleScrollDirectionEnforcer enforcer = new SingleScrollDirectionEnforcer();
        recyclerView.addOnItemTouchListener(enforcer);
        recyclerView.addOnScrollListener(enforcer);
    }

    private static class SingleScrollDirectionEnforcer extends RecyclerView.OnScrollListener
            implements RecyclerView.OnItemTouchListener {
        private int scrollState = RecyclerView.SCROLL_STATE_IDLE;
        private float initialX;
        private float initialY;
        private float dx;
        private float dy;

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                initialX = e.getX();
                initialY = e.getY();
                // Reset on each new gesture, so a tap leaves no delta from the previous drag.
                dx = dy = 0;
            } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE
                    && scrollState != RecyclerView.SCROLL_STATE_DRAGGING) {
                // Deltas update only until dragging starts, so they describe the motion that set
                // off the drag.
                dx = e.getX() - initialX;
                dy = e.getY() - initialY;
            }
            // Never claims the gesture; the list still scrolls and handles touches as usual.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        @Override
        public void onScrollStateChanged(RecyclerView rv, int newState) {
            int oldState = scrollState;
            scrollState = newState;
            // Example: a horizontal list with dx=10 and dy=30 at the start of a drag gives
            // across=true, so stopScroll cancels the drag.
            if (oldState == RecyclerView.SCROLL_STATE_IDLE && newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                boolean horizontal = rv.getLayoutManager().canScrollHorizontally();
                boolean across = horizontal ? Math.abs(dy) > Math.abs(dx) : Math.abs(dx) > Math.abs(dy);
                if (across) {
                    rv.stopScroll();
                }
            }
        }
    }
}
