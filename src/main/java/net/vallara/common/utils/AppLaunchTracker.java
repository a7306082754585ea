/*
 * Counts app launches, keeping JSON records of the first launch and the most recent one in a
 * private preferences file named after the package. initLaunchInfo does the work once per process.
 * It migrates old records and repairs a half-missing pair. It then builds the current record from
 * the version code, version name and OS release, and stores it as the new last launch. The getters
 * only return the static records, which stay null until that has run.
 */
package net.vallara.common.utils;

import com.tormerio.app.utils.AppVersion;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppLaunchTracker {

    private static LaunchInfo firstLaunchInfo;
    private static LaunchInfo lastLaunchInfo;
    private static LaunchInfo currentLaunchInfo;
    private static String channel = "";
    private static Application application = null;
    private static boolean initialized = false;

    public static void initialize(Application app) {
        // Only the first call has any effect. Records already built by a direct initLaunchInfo
        // call are not rebuilt.
        if (initialized) {
            return;
        }
        initialized = true;
        application = app;
        if (currentLaunchInfo == null) {
            initLaunchInfo(app);
        }
    }

    /**
     * Sets only the channel and application. It does not mark the tracker initialized or load any
     * launch records.
     */
    public static void initWithChannel(Application application, String channel) {
        AppLaunchTracker.channel = channel;
        AppLaunchTracker.application = application;
    }

    public static String getChannel() {
        return channel;
    }

    public static Application getApplication() {
        return application;
    }

    public static void initLaunchInfo(Application application) {

        AppLaunchTracker.application = application;


        final SharedPreferences launchInfoPrefs = application.getSharedPreferences(application.getPackageName() + "_launch_info", Context.MODE_PRIVATE);

        // The existence of this flag file records that the one-time migration below has run, so
        // later launches skip it.
        File flagFile = new File(application.getFilesDir() + "launchinfoupdateflag");

        // copy the launch infos from the old preferences file once
        if (!flagFile.exists()) {
            SharedPreferences preferences = application.getSharedPreferences(application.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            SharedPreferences launchPref = application.getSharedPreferences(application.getPackageName() + "_launch_info", Context.MODE_PRIVATE);

            launchPref.edit().putString("hs.app.application.first_launch_info", preferences.getString("hs.app.application.first_launch_info", null)).commit();
            launchPref.edit().putString("hs.app.application.last_launch_info", preferences.getString("hs.app.application.last_launch_info", null)).commit();

            try {
                flagFile.createNewFile();
            } catch (Exception e) {
                // ignored
            }
        }
        // fromJson yields null for a missing or unreadable record, so corrupt JSON is treated
        // exactly like an absent one.
        firstLaunchInfo = LaunchInfo.fromJson(launchInfoPrefs.getString("hs.app.application.first_launch_info", null));
        lastLaunchInfo = LaunchInfo.fromJson(launchInfoPrefs.getString("hs.app.application.last_launch_info", null));

        // if only one of the two launch infos is stored, copy it to the other
        if (firstLaunchInfo == null && lastLaunchInfo != null) {
            firstLaunchInfo = lastLaunchInfo;
            launchInfoPrefs.edit().putString("hs.app.application.first_launch_info", firstLaunchInfo.toString()).apply();
        } else if (firstLaunchInfo != null && lastLaunchInfo == null) {
            lastLaunchInfo = firstLaunchInfo;
            launchInfoPrefs.edit().putString("hs.app.application.last_launch_info", lastLaunchInfo.toString()).apply();
        }

        currentLaunchInfo = new LaunchInfo();

        // set current launch info
        currentLaunchInfo.appVersionCode = AppVersion.getVersionCode();
        currentLaunchInfo.appVersion = AppVersion.getVersionName();
        currentLaunchInfo.osVersion = Build.VERSION.RELEASE;

        // Either this is the first launch ever, or both stored records were unreadable. The
        // current launch becomes number 1 and is saved as both first and last.
        if (firstLaunchInfo == null && lastLaunchInfo == null) {
            currentLaunchInfo.launchId = 1;
            launchInfoPrefs.edit().putString("hs.app.application.last_launch_info", currentLaunchInfo.toString()).apply();

            firstLaunchInfo = currentLaunchInfo;
            launchInfoPrefs.edit().putString("hs.app.application.first_launch_info", firstLaunchInfo.toString()).apply();

            lastLaunchInfo = currentLaunchInfo;
        } else if (firstLaunchInfo != null && lastLaunchInfo != null) {
            // Numbering continues from the stored last launch: a stored launchId of 4 makes this
            // launch 5. lastLaunchInfo keeps pointing at launch 4 for the rest of the process, so
            // getLastLaunchInfo returns the previous launch while getCurrentLaunchInfo returns
            // this one.
            currentLaunchInfo.launchId = lastLaunchInfo.launchId + 1;
            launchInfoPrefs.edit().putString("hs.app.application.last_launch_info", currentLaunchInfo.toString()).apply();
        }
    }
    public static LaunchInfo getCurrentLaunchInfo() {
        return currentLaunchInfo;
    }

    public static LaunchInfo getLastLaunchInfo() {
        return lastLaunchInfo;
    }

    public static LaunchInfo getFirstLaunchInfo() {
        return firstLaunchInfo;
    }

    public static final class LaunchInfo {

        private static String launchIdKey = "launchId";
        private static String appVersionCodeKey = "appVersionCode";
        private static String appVersionKey = "appVersion";
        private static String osVersionKey = "osVersion";

        public int launchId;
        public int appVersionCode;
        public String appVersion;
        public String osVersion;

        /**
         * Returns null for empty input or for JSON lacking launchId, appVersion or osVersion.
         * appVersionCode is optional and defaults to -1 for records written without it.
         */
        static LaunchInfo fromJson(String jsonString) {
            if (!TextUtils.isEmpty(jsonString)) {
                try {
                    JSONObject object = new JSONObject(jsonString);
                    LaunchInfo launchInfo = new LaunchInfo();
                    launchInfo.launchId = object.getInt(launchIdKey);
                    launchInfo.appVersionCode = object.optInt(appVersionCodeKey, -1);
                    launchInfo.appVersion = object.getString(appVersionKey);
                    launchInfo.osVersion = object.getString(osVersionKey);
                    return launchInfo;
                } catch (JSONException e) {
                    return null;
                }
            }

            return null;
        }

        @Override
        public final String toString() {
            try {
                JSONObject object = new JSONObject();
                object.put(launchIdKey, this.launchId);
                object.put(appVersionCodeKey, this.appVersionCode);
                object.put(appVersionKey, this.appVersion);
                object.put(osVersionKey, this.osVersion);

                return object.toString();
            } catch (JSONException e) {
                return "";
            }
        }
    }
}
