/*
 * Holds the application context and a soft reference to an activity, and wires app-wide startup.
 * init runs once: it records the previous and current version codes, starts the session manager
 * and registers lifecycle callbacks. The first started activity triggers ads initialization, every
 * start refreshes the ads config, and starts and stops of activities other than InternalActivity
 * feed the session manager.
 */
package net.vallara.ads.common.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.os.TraceCompat;

import com.crashlytics.android.core.CrashlyticsCore;

import net.vallara.InternalActivity;
import net.vallara.ads.base.ActivityTracker;
import net.vallara.ads.base.AdsInitializer;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.session.SessionManager;

import java.lang.ref.SoftReference;

public final class AppContext {
    private static Context context = null;
    private static SoftReference<Activity> currentActivity = null;
    private static boolean initialized = false;

    /**
     * Casts the stored context; if it is not an Application the ClassCastException is reported and
     * null is returned. A null context returns null without error.
     */
    public static Application getApplication() {
        try {
            return (Application) context;
        } catch (Throwable th) {
            try {
                CrashlyticsCore.getInstance().logException(th);
                return null;
            } catch (Throwable th2) {
                return null;
            }
        }
    }

    public static void init(final Application application) {
        // Later calls return immediately, so the lifecycle callbacks are registered only once.
        if (!initialized) {
            initialized = true;
            context = application;
            SharedPreferences sharedPreferences = application.getSharedPreferences(SystemUtils.getProcessName(application) + "_ge_launch_info", 0);
            // cachedVersionCode is the version stored on an earlier launch, 0 on first install;
            // the stored value only ever rises, so after an upgrade from 5 to 6 cachedVersionCode
            // is 5 on this launch and 6 on the next.
            AppVersionInfo.cachedVersionCode = sharedPreferences.getInt("acb.ge.app.last_version_code", 0);
            AppVersionInfo.versionCode = AppVersionInfo.getVersionCode(application);
            if (AppVersionInfo.versionCode > AppVersionInfo.cachedVersionCode) {
                sharedPreferences.edit().putInt("acb.ge.app.last_version_code", AppVersionInfo.versionCode).apply();
            }
            SessionManager.init();
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public final void onActivityCreated(Activity activity, Bundle bundle) {
                }

                @Override
                public final void onActivityDestroyed(Activity activity) {
                    // Clears the reference only when the destroyed activity is the one held; other
                    // activities leave it untouched.
                    if (!(AppContext.currentActivity == null || AppContext.currentActivity.get() == null || activity != AppContext.currentActivity.get())) {
                        AppContext.currentActivity.clear();
                    }
                    ActivityTracker.releaseActivity(activity);
                    ActivityTracker.releaseActivity(activity);
                }

                @Override
                public final void onActivityPaused(Activity activity) {
                }

                @Override
                public final void onActivityResumed(Activity activity) {
                }

                @Override
                public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                }

                @Override
                public final void onActivityStarted(Activity activity) {
                    if (!(activity instanceof InternalActivity)) {
                        SessionManager.onActivityStarted(activity);
                    }
                    // The field is null only until the first start, so AdsInitializer runs once
                    // per process; clear() empties the SoftReference but leaves the field
                    // non-null, so it is not rerun.
                    if (AppContext.currentActivity == null) {
                        AppContext.currentActivity = new SoftReference(activity);
                        TraceCompat.beginSection("Trace#00" + getClass().getSimpleName());
                        try {
                            AdsInitializer.initialize(application);
                        } catch (Exception e) {
                            try {
                                CrashlyticsCore.getInstance().logException(e);
                            } catch (Throwable th) {
                            }
                        } finally {
                            // endSection in finally pairs with beginSection even when
                            // initialization throws.
                            TraceCompat.endSection();
                        }
                    }
                    AdsConfig.refresh();
                }

                @Override
                public final void onActivityStopped(Activity activity) {
                    if (!(activity instanceof InternalActivity)) {
                        SessionManager.onActivityStopped(activity, activity.isFinishing());
                    }
                }
            });
        }
    }

    public static void setContext(Context context) {
        AppContext.context = context;
    }

    public static Context getContext() {
        return context;
    }
}
