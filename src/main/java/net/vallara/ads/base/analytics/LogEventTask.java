/*
 * Carries one analytics event's name, parameter map and JSON payload from
 * TridentLogManager.logEvent onto the worker handler; when run, it passes itself to a
 * TridentForwardTask executed through SystemUtils.runSafely under the manager's tag.
 */
package net.vallara.ads.base.analytics;

import com.google.gson.JsonElement;

import java.util.Map;

import net.vallara.ads.common.util.SystemUtils;

final class LogEventTask implements Runnable {
    final TridentLogManager manager;
    final String eventName;
    final Map params;
    final JsonElement json;

    LogEventTask(TridentLogManager manager, String eventName, Map params, JsonElement json) {
        this.manager = manager;
        this.eventName = eventName;
        this.params = params;
        this.json = json;
    }

    public final void run() {
        SystemUtils.runSafely(new TridentForwardTask(this), "AcbTridentLogEventManager");
    }
}
