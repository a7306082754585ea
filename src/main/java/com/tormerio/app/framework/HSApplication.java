/*
 * Application subclass that sets up app-wide state in onCreate: it stores itself and the context,
 * starts AppLaunchTracker, and registers the session callbacks and a connectivity receiver. The
 * callbacks count started activities. Going from 0 to 1 counts a session in SessionProvider and
 * sends two session-start events, and going from 1 to 0 sends a session-end event. An activity
 * recreated for a configuration change neither ends nor starts a session.
 */
package com.tormerio.app.framework;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.tormerio.app.framework.inner.SessionProvider;
import com.tormerio.commons.event.EventCenter;

import net.vallara.common.utils.AppLaunchTracker;

/**
 * The framework's Application: holds the context, keeps the launch records, counts started
 * activities to count sessions and post the session events, and posts "cg_network_changed" when
 * connectivity changes.
 */
public class HSApplication extends Application {
    /**
     * Set in onCreate and never cleared; get returns null before that.
     */
    private static HSApplication application;

    /**
     * Changed only by lifecycle callbacks, which run on the main thread.
     */
    private int startedActivityCount;
    /**
     * Taken from the last stopped activity and read again by the next start, which lets a recreate
     * skip both the end and the start events.
     */
    private boolean activityChangingConfigurations;

    public static Application get() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else runs, since some classes read the context in static initialisers.
        application = this;
        AppContext.setContext(this);
        // Runs after setContext, so AppLaunchTracker and everything after it can already use
        // AppContext.
        AppLaunchTracker.initialize(this);

        registerActivityLifecycleCallbacks(new SessionCallbacks());
        // Registered on the application and never unregistered, so it lasts for the process.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver is handed the last connectivity broadcast on registration; that is
                // no change.
                if (!isInitialStickyBroadcast()) {
                    EventCenter.sendEvent("cg_network_changed");
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * A session lasts from the first started activity to the last stopped one.
     */
    private final class SessionCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            startedActivityCount++;
            // Moving from activity A to B starts B (count 2) before A stops (count 1), so no
            // session events fire. Rotating the only activity stops it with the flag true (1 to 0,
            // no end) and starts the new one (0 to 1, flag still true, no start).
            if (startedActivityCount == 1 && !activityChangingConfigurations) {
                SessionProvider.countSession(HSApplication.this);
                EventCenter.sendEvent("hs.app.session.SESSION_START");
                EventCenter.sendEvent("hs.diverse.session.SESSION_START");
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Set before the count drops and kept until the next stop, so it covers the start of
            // the recreated activity too.
            activityChangingConfigurations = activity.isChangingConfigurations();
            startedActivityCount--;
            if (startedActivityCount == 0 && !activityChangingConfigurations) {
                EventCenter.sendEvent("hs.diverse.session.SESSION_END");
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
