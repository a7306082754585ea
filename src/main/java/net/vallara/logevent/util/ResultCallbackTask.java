/*
 * Captures a result and its manager so the callback can be posted to another thread. run() passes
 * the values exactly as they were at construction.
 */
package net.vallara.logevent.util;

/**
 * Wraps a callback invocation so it can be posted to a thread as a Runnable.
 */
public final class ResultCallbackTask implements Runnable {
    final BaseManager.Callback callback;
    final BaseManager manager;
    final boolean success;

    public ResultCallbackTask(BaseManager baseManager, BaseManager.Callback callback, boolean success) {
        this.manager = baseManager;
        this.callback = callback;
        this.success = success;
    }

    @Override
    public final void run() {
        // The callback gets the flag first, then the manager that produced it.
        this.callback.onResult(this.success, this.manager);
    }
}
