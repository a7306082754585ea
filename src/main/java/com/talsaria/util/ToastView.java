/*
 * Text view used as an in-layout toast. Each setText shows it and schedules a single hide
 * runnable, restarting the countdown; release cancels a pending hide.
 */
package com.talsaria.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.tormerio.commons.config.ConfigReader;

/**
 * A tip shown inside the layout like a toast: setText shows it and it hides itself after the
 * configured tips duration (Application/tips_duration, in seconds).
 */
public class ToastView extends TextView {
    /**
     * One shared instance, so removeCallbacks can find the pending hide and cancel it.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.GONE);
        }
    };

    public ToastView(Context context) {
        super(context);
    }

    public ToastView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(String text) {
        super.setText(text);
        setVisibility(View.VISIBLE);
        // Cancels the earlier hide so each text gets the full duration. With 3 seconds, texts set
        // at 0 s and 2 s stay visible until 5 s.
        removeCallbacks(hideRunnable);
        // The config value is in seconds; multiplying by 1000L does the arithmetic in long
        // milliseconds.
        postDelayed(hideRunnable, ConfigReader.getInt(3, "Application", "tips_duration") * 1000L);
    }

    /**
     * Drops a pending hide; called when the screen goes away.
     */
    public void release() {
        // The view's visibility is left as it is, so a tip already shown stays visible.
        removeCallbacks(hideRunnable);
    }
}
