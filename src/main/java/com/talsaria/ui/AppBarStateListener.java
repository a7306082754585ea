/*
 * Maps each app bar offset to one of three states and calls onStateChanged only when that state
 * differs from the last one.
 */
package com.talsaria.ui;

import android.support.design.widget.AppBarLayout;

/**
 * Turns AppBarLayout offsets into expanded / collapsed / in-between states and reports each
 * change once.
 */
public abstract class AppBarStateListener implements AppBarLayout.OnOffsetChangedListener {

    public static final class State {
        public static final int EXPANDED = 0;
        public static final int COLLAPSED = 1;
        public static final int IDLE = 2;
    }

    /**
     * Starts as IDLE, so a first report at offset 0 or at full collapse triggers a callback, while
     * a first in-between offset does not.
     */
    private int currentState = State.IDLE;

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        int state;
        // The offset is 0 when fully expanded and grows negative while collapsing. With a scroll
        // range of 300, -120 is IDLE and -300 is COLLAPSED.
        if (verticalOffset == 0) {
            state = State.EXPANDED;
        } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
            state = State.COLLAPSED;
        } else {
            state = State.IDLE;
        }
        if (state != currentState) {
            currentState = state;
            onStateChanged(state);
        }
    }

    public abstract void onStateChanged(int state);
}
