/*
 * Runs a task periodically on a handler. The first run comes one period after start, and starting
 * again replaces the previous chain.
 */
package com.norsalix.game.colorfy.painting.schedule;

import android.os.Handler;

/**
 * Runs a task on a handler again and again, one period apart, until stopped.
 */
public final class DelayedRunner {
    private final Handler handler;
    private Runnable repeater;

    public DelayedRunner(Handler handler) {
        this.handler = handler;
    }

    public void start(final Runnable task, final long periodMillis) {
        stop();
        repeater = new Runnable() {
            @Override
            public void run() {
                // A repeater that was already queued when stop or a new start replaced it returns
                // without running.
                if (repeater != this) {
                    return;
                }
                task.run();
                // Checked again because the task itself may have called stop.
                if (repeater == this) {
                    handler.postDelayed(this, periodMillis);
                }
            }
        };
        handler.postDelayed(repeater, periodMillis);
    }

    public void stop() {
        if (repeater != null) {
            handler.removeCallbacks(repeater);
            repeater = null;
        }
    }
}
