/*
 * Posts a runnable to a Handler on the calling thread's Looper and offers a stop switch; because
 * delay and repeating are reset to 0 and false, each start runs it once unless stop comes first.
 */
package net.vallara.autopilot.task;

import android.os.Handler;

public final class HandlerTimer {
    Handler handler;
    boolean stopped;
    private long delay = 0;
    Runnable tick;
    long interval = 0;
    boolean repeating = false;

    private void schedule(Handler handler, final Runnable runnable) {
        interval = 0;
        delay = 0;
        repeating = false;
        this.handler = handler;
        stopped = false;
        tick = new Runnable() {
            @Override
            public final void run() {
                // Checking both flags turns a tick that is already queued into a no-op after stop.
                if (!stopped && tick != null) {
                    runnable.run();
                    if (repeating) {
                        HandlerTimer.this.handler.postDelayed(tick, interval);
                    }
                }
            }
        };
        HandlerTimer.this.handler.postDelayed(tick, delay);
    }

    public final void stop() {
        stopped = true;
        if (handler != null) {
            handler.removeCallbacks(tick);
        }
        tick = null;
    }

    public final void start(Runnable runnable) {
        // new Handler() needs a Looper on the calling thread.
        schedule(new Handler(), runnable);
    }
}
