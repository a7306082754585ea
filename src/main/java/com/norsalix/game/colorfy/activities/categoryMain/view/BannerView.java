/*
 * A ViewPager that advances one page every four seconds. It uses a scroller swapped in by
 * reflection for its slower page turn. The loop is posted on the view's own queue while the view
 * is attached, stopped on detach, and ends for good once destroyed is set.
 */
package com.norsalix.game.colorfy.activities.categoryMain.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.norsalix.game.colorfy.view.CubicBezierInterpolator;
import com.norsalix.game.colorfy.view.DurationScroller;

import java.lang.reflect.Field;

/**
 * The gallery's carousel at the top of the collapsing bar: its pages turn by themselves, slowly
 * (DurationScroller), until the gallery is gone.
 */
public class BannerView extends ViewPager {
    /**
     * Milliseconds between page turns, and also the wait before the first turn after resume.
     */
    private static final long PAGE_INTERVAL = 4000;

    public boolean destroyed;
    public AutoScroller autoScroller = new AutoScroller();

    public BannerView(Context context) {
        this(context, null);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            // Replaces ViewPager's private mScroller field. If the field cannot be reached, the
            // exception is printed and the default scroller stays.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, new DurationScroller(context, new CubicBezierInterpolator((byte) 0)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the loop each time the view is attached to the window, for example after
        // returning to the gallery.
        resume();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (autoScroller != null) {
            // Removes the pending turn so nothing runs while the view is detached.
            autoScroller.stop();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Starts turning the pages again (after the gallery was left and shown again).
     */
    public void resume() {
        if (!destroyed && autoScroller != null) {
            // Cancels any pending turn first, so that repeated resumes leave exactly one turn
            // queued.
            autoScroller.stop();
            postDelayed(autoScroller, PAGE_INTERVAL);
        }
    }

    public final class AutoScroller implements Runnable {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (destroyed || adapter == null) {
                return;
            }
            if (adapter.getCount() > 1) {
                // Wraps around: with 5 pages and the current page at 4, the next item is (4+1)%5 =
                // 0. With a single page nothing moves, but the loop keeps rescheduling.
                setCurrentItem((getCurrentItem() + 1) % adapter.getCount(), true);
            }
            // Schedules itself again; only stop, detach or destroyed ends the loop.
            postDelayed(this, PAGE_INTERVAL);
        }

        public void stop() {
            removeCallbacks(this);
        }
    }
}
