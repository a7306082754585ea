package net.vallara.ads.placement.strategy;

import net.vallara.ads.common.task.DispatchTask;
import net.vallara.ads.common.task.HandlerTimer;
import net.vallara.ads.common.task.TaskDispatcher;

/**
 * A task dispatcher with a fixed concurrency limit that reports onDispatched when its tasks finish
 * or when its timeout fires.
 */
public final class DispatchGroup extends TaskDispatcher {
    /********
     * Fields
     **/

    private DispatchCallback callback;

    private HandlerTimer delayTimer;

    public DispatchGroup(int concurrentLimit) {
        super(concurrentLimit, false);
    }

    /********
     * Methods
     **/

    //cancels the timeout timer and reports the group as finished
    final void dispatchIfAutoEnabled() {
        if (delayTimer != null) {
            delayTimer.cancel();
        }

        if (callback != null) {
            callback.onDispatched();
        }
    }

    /**
     * Start group
     *
     * @param timeout  timeout control:
     *                 >0: remaining tasks are cancelled after the timeout
     *                 0: all tasks are cancelled immediately
     *                 <0: no timeout control
     * @param callback callback once dispatch finished
     */
    public final void dispatch(long timeout, DispatchCallback callback) {
        // The callback is stored before the empty check, so an empty group reports to it at once.
        this.callback = callback;
        if (delayTimer != null) {
            delayTimer.cancel();
        }

        if (getTaskCount() == 0) {
            dispatchIfAutoEnabled();
            return;
        }

        if (timeout > 0) {
            delayTimer = new HandlerTimer();
            delayTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancelAll();
                    dispatchIfAutoEnabled();
                }
            }, timeout);
        } else if (timeout == 0) {
            // A timeout of 0 reports the group as finished before resume(), so no task runs.
            cancelAll();
            dispatchIfAutoEnabled();
        }
        resume();
    }

    @Override
    public final void onTaskFinished(DispatchTask task) {
        super.onTaskFinished(task);
        // The callback can fire more than once, for example once on timeout and again when a later
        // task finishes.
        if (getTaskCount() == 0) {
            dispatchIfAutoEnabled();
        }
    }

    public interface DispatchCallback {
        void onDispatched();
    }
}
