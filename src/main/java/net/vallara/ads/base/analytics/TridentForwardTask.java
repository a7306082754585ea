/*
 * Defers forwarding a LogEventTask's event. The manager's trident, enabled and sampled fields are
 * read when the task runs, not when it is built.
 */
package net.vallara.ads.base.analytics;

import com.google.gson.JsonObject;

/**
 * Hands one logged event to trident when trident logging is on and this install is sampled.
 */
final class TridentForwardTask implements Runnable {
    final LogEventTask task;

    TridentForwardTask(LogEventTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        TridentLogManager manager = task.manager;
        // The json must be a JsonObject or null for the cast below to succeed.
        if (manager.trident != null && manager.enabled && manager.sampled) {
            manager.trident.logEvent(task.eventName, task.params, (JsonObject) task.json);
        }
    }
}
