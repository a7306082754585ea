/*
 * Click listener that passes a click on to onViewClick only when at least MIN_CLICK_INTERVAL
 * milliseconds have passed since the last click it passed.
 */
package com.talsaria.ui;

import android.view.View;

/**
 * A click listener that lets one click through per interval, so a quick second tap does not
 * act twice; subclasses handle the click in onViewClick, or override onClick.
 */
public abstract class ViewClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 500;

    /**
     * Starts at 0, so the first click always passes.
     */
    private long lastClickTime;

    @Override
    public void onClick(View view) {
        long now = System.currentTimeMillis();
        // Clicks at 1000 and 1400 ms: the second is dropped and does not restart the interval, so
        // a third click at 1500 passes.
        if (now - lastClickTime >= MIN_CLICK_INTERVAL) {
            lastClickTime = now;
            onViewClick(view);
        }
    }

    /**
     * Empty by default, so a subclass that overrides neither method does nothing on click.
     */
    public void onViewClick(View view) {
    }
}
