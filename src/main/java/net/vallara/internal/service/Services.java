/*
 * Static holder for the application context and SDK settings. initialize stores the Application on
 * its first call and ignores later calls. On that first call it registers session lifecycle
 * callbacks, sets up the region detector once and adds a RegionRefreshListener for it to the
 * session manager's listeners. getContext and getPreferences throw until initialize has run.
 */
package net.vallara.internal.service;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.tormerio.commons.config.ConfigReader;

import net.vallara.internal.service.support.RegionDetector;
import net.vallara.internal.service.support.RegionRefreshListener;
import net.vallara.internal.service.support.SessionManager;
import net.vallara.internal.service.support.SessionLifecycleCallbacks;

public final class Services {
    private static Application application;
    private static String appId;
    private static boolean debugMode;
    private static String channel;
    private static boolean customerUserIdEnabled;
    private static String customerUserId;

    /**
     * Every method that needs a context goes through here, so all of them fail with this
     * RuntimeException before initialize.
     */
    public static Context getContext() {
        if (application == null) {
            throw new RuntimeException("Please call AcbService.initialize() before use any function.");
        }
        return application;
    }

    public static void initialize(Application application) {
        // Only the first Application is kept; later calls change nothing and register no extra
        // callbacks.
        if (Services.application != null) {
            return;
        }

        Services.application = application;

        SessionManager sessionManager = SessionManager.getInstance();
        application.registerActivityLifecycleCallbacks(new SessionLifecycleCallbacks(sessionManager));

        RegionDetector detector = RegionDetector.getInstance();
        // The detector is set up only if it has no context yet, so its listener is added to the
        // session manager only once.
        if (detector.context == null) {
            detector.context = application;
            detector.telephony = (TelephonyManager) detector.context.getSystemService(Context.TELEPHONY_SERVICE);
            // The country code starts from the value the detector saved earlier rather than a
            // fresh lookup.
            detector.countryCode = RegionDetector.getSavedCountryCode();
            SessionManager.getInstance().listeners.add(new RegionRefreshListener(detector));
        }
    }

    public static SharedPreferences getPreferences() {
        // All SDK preferences share one private file named "AcbService".
        return getContext().getSharedPreferences("AcbService", Context.MODE_PRIVATE);
    }

    public static String getAppId() {
        return appId;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static String getChannel() {
        return channel;
    }

    /**
     * The receipt verification URL set in the app's config (libCommons/IAP/VerifyURL); empty when
     * none is set.
     */
    public static String getVerifyUrlOverride() {
        return ConfigReader.getString("", new String[]{"libCommons", "IAP", "VerifyURL"});
    }

    public static boolean isCustomerUserIdEnabled() {
        return customerUserIdEnabled;
    }

    public static String getCustomerUserId() {
        return customerUserId;
    }
}
