/*
 * Layout manager for a horizontal list whose smoothScrollToPosition uses a fresh
 * LinearSmoothScroller. The scrollToStart flag decides the scroller's snap preference, so a target
 * scrolls until its leading edge meets the list's start or its trailing edge meets the list's end.
 */
package com.talsaria.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

/**
 * A horizontal LinearLayoutManager (the drawing screen's palette, which its holder lays out and
 * animates left to right) whose smooth scroll brings the target to the start or to the end of the
 * list, as set with setScrollToStart.
 */
public class SmoothScrollLinearLayoutManager extends LinearLayoutManager {
    /**
     * False until set, so by default a smooth scroll stops with the target at the end edge. The
     * scroller built in smoothScrollToPosition reads this field.
     */
    private boolean scrollToStart;

    public SmoothScrollLinearLayoutManager(Context context) {
        super(context, HORIZONTAL, false);
    }

    public void setScrollToStart(boolean scrollToStart) {
        this.scrollToStart = scrollToStart;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A new scroller for each call. SNAP_TO_START lines the item's leading edge up with the
        // list's start, and SNAP_TO_END lines its trailing edge up with the list's end.
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected int getHorizontalSnapPreference() {
                return scrollToStart ? SNAP_TO_START : SNAP_TO_END;
            }

            // Mirrors the horizontal preference. This layout is HORIZONTAL, so only the horizontal
            // one moves anything.
            @Override
            protected int getVerticalSnapPreference() {
                return scrollToStart ? SNAP_TO_START : SNAP_TO_END;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
