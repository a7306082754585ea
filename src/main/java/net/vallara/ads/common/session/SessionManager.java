/*
 * Tracks sessions with a started-activity counter and a flag, both static and guarded by the class
 * lock. Only changes of the flag send a broadcast.
 */
package net.vallara.ads.common.session;

import android.app.Activity;
import android.content.Intent;

import net.vallara.ads.common.util.AppContext;

/**
 * A session lasts while at least one of the app's activities is started; its start and end are
 * broadcast inside the app for the placements that preload per session.
 */
public final class SessionManager {
    public static final String SESSION_START = "net.acb.diverse.session.SESSION_START";
    public static final String SESSION_END = "net.acb.diverse.session.SESSION_END";

    private static int startedCount;
    private static boolean sessionActive;

    /**
     * Resets the state without broadcasting, even if a session was active.
     */
    public static synchronized void init() {
        startedCount = 0;
        sessionActive = false;
    }

    public static synchronized boolean isSessionActive() {
        return sessionActive;
    }

    public static synchronized void onActivityStarted(Activity activity) {
        startedCount++;
        // Only the first start of a session broadcasts; later starts only add to the count.
        if (!sessionActive) {
            sessionActive = true;
            broadcast(SESSION_START);
        }
    }

    /**
     * The session ends when the last started activity stops, whether it is finishing or only
     * going to the background, but not when it is recreated for a configuration change.
     */
    public static synchronized void onActivityStopped(Activity activity, boolean finishing) {
        // The guard keeps the count from going negative when a stop arrives without a matching
        // start, such as after init.
        if (startedCount > 0) {
            startedCount--;
        }
        // Example: A and B start (count 2), A stops (1, no end), B stops (0, SESSION_END). If the
        // last activity stops for a configuration change, the count reaches 0 but the session
        // stays active. The next start then raises the count to 1 with no new SESSION_START.
        if (startedCount == 0 && sessionActive && !activity.isChangingConfigurations()) {
            sessionActive = false;
            broadcast(SESSION_END);
        }
    }

    private static void broadcast(String action) {
        Intent intent = new Intent(action);
        // Limiting the intent to this package keeps the broadcast inside the app.
        intent.setPackage(AppContext.getContext().getPackageName());
        AppContext.getContext().sendBroadcast(intent);
    }
}
