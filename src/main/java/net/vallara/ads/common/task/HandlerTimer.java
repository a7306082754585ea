/*
 * Runs a Runnable on an Android Handler after a delay, optionally repeating every interval, and
 * lets it be cancelled. schedule wraps the task so each run first checks the cancelled flag and
 * the current wrapper, then reposts itself when repeating.
 */
package net.vallara.ads.common.task;

import android.os.Handler;

public final class HandlerTimer {
    private long delayMillis;
    boolean cancelled;
    Handler handler;
    long intervalMillis;
    boolean repeating;
    Runnable task;

    public final void cancel() {
        this.cancelled = true;
        if (!(this.handler == null || this.task == null)) {
            this.handler.removeCallbacks(this.task);
        }
        this.task = null;
    }

    public final void schedule(long delayMillis, int intervalMillis, boolean repeating, Handler handler, final Runnable task) {
        this.intervalMillis = (long) intervalMillis;
        this.delayMillis = delayMillis;
        this.repeating = repeating;
        this.handler = handler;
        this.cancelled = false;
        this.task = new Runnable() {
            public final void run() {
                // cancel clears task, so a run that is already queued becomes a no-op and a
                // repeating timer stops reposting.
                if (!HandlerTimer.this.cancelled && HandlerTimer.this.task != null) {
                    task.run();
                    if (HandlerTimer.this.repeating) {
                        HandlerTimer.this.handler.postDelayed(HandlerTimer.this.task, HandlerTimer.this.intervalMillis);
                    }
                }
            }
        };
        handler.postDelayed(this.task, delayMillis);
    }

    public final void post(Runnable runnable) {
        // new Handler() binds to the calling thread's Looper, so post and postDelayed need a
        // thread that has one.
        schedule(0, 0, false, new Handler(), runnable);
    }

    public final void postDelayed(Runnable runnable, long delayMillis) {
        schedule(delayMillis, 0, false, new Handler(), runnable);
    }

    public final void postDelayedOn(Runnable runnable, Handler handler, long delayMillis) {
        schedule(delayMillis, 0, false, handler, runnable);
    }
}
