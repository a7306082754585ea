/*
 * Scroller whose scrolls always last 1500 ms: both startScroll overloads pass 1500 to the
 * five-argument base method, so any duration a caller gives is ignored.
 */
package com.norsalix.game.colorfy.view;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public final class DurationScroller extends Scroller {

    private final int duration;

    public DurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
        duration = 1500;
    }

    @Override
    public final void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, 1500);
    }

    @Override
    public final void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, 1500);
    }
}
