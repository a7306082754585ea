package net.vallara.ads.base.analytics;

import com.google.gson.JsonObject;

/**
 * Hands one logged event to trident when trident logging is on and this install is sampled.
 */
final class DClosure5x1 implements Runnable {
    final LogEventTask task;

    DClosure5x1(LogEventTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        TridentLogManager manager = task.manager;
        if (manager.trident != null && manager.enabled && manager.sampled) {
            manager.trident.logEvent(task.eventName, task.params, (JsonObject) task.json);
        }
    }
}
