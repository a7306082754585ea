/*
 * Writes debug lines to logcat under tags prefixed with AcbService. An instance logs only if it
 * was enabled at construction: the context constructor enables it when the app is debuggable, and
 * the tag-only constructor always enables it. The static log method checks the debuggable flag on
 * every call.
 */
package net.vallara.internal.service.support;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

public final class AcbLogger {
    private final String tag;
    private final boolean enabled;

    public AcbLogger(Context context, String tag) {
        this.enabled = ServiceUtils.isDebuggable(context);
        // A tag such as PurchaseActivity becomes AcbService-PurchaseActivity; a null or empty tag
        // gives plain AcbService.
        this.tag = TextUtils.isEmpty(tag) ? "AcbService" : "AcbService-" + tag;
    }

    public AcbLogger(String tag) {
        this.enabled = true;
        this.tag = TextUtils.isEmpty(tag) ? "AcbService" : "AcbService-" + tag;
    }

    public static void log(Context context, int priority, String message) {
        if (ServiceUtils.isDebuggable(context)) {
            // tag is always null here, so static log lines always use the plain AcbService tag.
            String tag = null;
            Log.println(priority, TextUtils.isEmpty(tag) ? "AcbService" : "AcbService-" + tag, message);
        }
    }

    public final void debug(Object... args) {
        if (enabled) {
            // The arguments are joined with single spaces, so debug("code:", 3) logs "code: 3".
            Log.println(Log.DEBUG, tag, TextUtils.join(" ", args));
        }
    }
}
