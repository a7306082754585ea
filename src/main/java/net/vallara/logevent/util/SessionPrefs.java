/*
 * Keeps the SDK's persistent user and session values in the PREFS_AP_TRIDENT shared preferences
 * file: consent state, usage time, session times, a request counter, attribution fields, user
 * identity and a random segment. Writes use apply(), so they reach disk asynchronously while reads
 * in the same process see them at once. The session start is also cached in a static field, so it
 * must be changed through setSessionStartTimeMillis to keep the cache in step. The getters from
 * getMediaFirstLaunchAppVersion through getUid give "" or -1 for a null context, and their setters
 * then do nothing.
 */
package net.vallara.logevent.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Random;

public final class SessionPrefs {
    /**
     * 0 means not loaded yet; getSessionElapsedMillis fills it on first use, and
     * setSessionStartTimeMillis overwrites both this cache and the stored value.
     */
    private static long sessionStartMillis = 0;

    /**
     * Gives null when consent was never recorded, so callers can tell unknown from false; a
     * failure while reading preferences also gives null.
     */
    public static Boolean getGdprConsentGranted(Context context) {
        try {
            if (!context.getSharedPreferences("PREFS_AP_TRIDENT", 0).contains("prefs_key_is_gdpr_consent_granted")) {
                return null;
            }
            return Boolean.valueOf(context.getSharedPreferences("PREFS_AP_TRIDENT", 0).getBoolean("prefs_key_is_gdpr_consent_granted", false));
        } catch (Throwable th) {
            return null;
        }
    }

    public static void setGdprConsentGranted(Context context, boolean granted) {
        context.getSharedPreferences("PREFS_AP_TRIDENT", 0).edit().putBoolean("prefs_key_is_gdpr_consent_granted", granted).apply();
    }

    public static float getTotalUsageSeconds(Context context) {
        // Gives 0 seconds before the first write.
        return context.getSharedPreferences("PREFS_AP_TRIDENT", 0).getFloat("session.total_usage_seconds", 0.0f);
    }

    public static void setTotalUsageSeconds(Context context, float seconds) {
        context.getSharedPreferences("PREFS_AP_TRIDENT", 0).edit().putFloat("session.total_usage_seconds", seconds).apply();
    }

    public static long getSessionElapsedMillis(Context context) {
        if (sessionStartMillis == 0) {
            // With no stored start, the start is taken as 10 seconds ago, so a first call returns
            // about 10000 ms; that guess is cached in memory but not saved.
            sessionStartMillis = context.getSharedPreferences("PREFS_AP_TRIDENT", 0).getLong("prefs_key_session_start_time_millis", System.currentTimeMillis() - 10000);
        }
        return System.currentTimeMillis() - sessionStartMillis;
    }

    public static void setSessionStartTimeMillis(Context context, long millis) {
        sessionStartMillis = millis;
        context.getSharedPreferences("PREFS_AP_TRIDENT", 0).edit().putLong("prefs_key_session_start_time_millis", millis).apply();
    }

    public static long getFirstSessionStartTime(Context context) {
        return context.getSharedPreferences("PREFS_AP_TRIDENT", 0).getLong("session.first_session_start_time", 0);
    }

    public static void setFirstSessionStartTime(Context context, long millis) {
        // Writes only while no positive value is stored, so the first start is kept: calls with
        // 500 and then 900 leave 500.
        if (context.getSharedPreferences("PREFS_AP_TRIDENT", 0).getLong("session.first_session_start_time", 0) <= 0) {
            context.getSharedPreferences("PREFS_AP_TRIDENT", 0).edit().putLong("session.first_session_start_time", millis).apply();
        }
    }

    public static void setLastSessionEndTime(Context context, long millis) {
        context.getSharedPreferences("PREFS_AP_TRIDENT", 0).edit().putLong("session.last_session_end_time", millis).apply();
    }

    public static long getLastSessionEndTime(Context context) {
        return context.getSharedPreferences("PREFS_AP_TRIDENT", 0).getLong("session.last_session_end_time", 0);
    }

    public static void incrementRequestCount(Context context) {
        // The count starts at 1 by default, so the first call stores 2 and the next stores 3.
        context.getSharedPreferences("PREFS_AP_TRIDENT", 0).edit().putInt("request_count_id", getRequestCount(context) + 1).apply();
    }

    public static int getRequestCount(Context context) {
        return context.getSharedPreferences("PREFS_AP_TRIDENT", 0).getInt("request_count_id", 1);
    }

    public static void setUserId(Context context, String value) {
        context.getSharedPreferences("PREFS_AP_TRIDENT", 0).edit().putString("Prefs_key.Customer.UserId", value).apply();
    }

    /**
     * Saves the app's version code and name and the OS release in one apply; an unreadable package
     * gives -1 and an empty name.
     */
    public static void saveAppVersionInfo(Context context) {
        SharedPreferences.Editor edit = context.getSharedPreferences("PREFS_AP_TRIDENT", 0).edit();
        edit.putInt("app.version.code", AppVersionInfo.getVersionCode(context));
        edit.putString("app.version.name", AppVersionInfo.getVersionName(context));
        edit.putString("os.version.name", Build.VERSION.RELEASE);
        edit.apply();
    }

    public static int getMediaFirstLaunchAppVersion(Context context) {
        if (context == null) {
            return -1;
        }
        // -1 means never set.
        return context.getSharedPreferences("PREFS_AP_TRIDENT", 0).getInt("prefs_key_base_event_name_media_first_launch_app_version", -1);
    }

    public static void setMediaFirstLaunchAppVersion(Context context, int value) {
        if (context != null) {
            context.getSharedPreferences("PREFS_AP_TRIDENT", 0).edit().putInt("prefs_key_base_event_name_media_first_launch_app_version", value).apply();
        }
    }

    public static String getMedia(Context context) {
        if (context == null) {
            return "";
        }
        return context.getSharedPreferences("PREFS_AP_TRIDENT", 0).getString("prefs_key_base_event_name_media", "");
    }

    public static void setMedia(Context context, String value) {
        if (context != null) {
            context.getSharedPreferences("PREFS_AP_TRIDENT", 0).edit().putString("prefs_key_base_event_name_media", value).apply();
        }
    }

    public static String getCampaign(Context context) {
        if (context == null) {
            return "";
        }
        return context.getSharedPreferences("PREFS_AP_TRIDENT", 0).getString("prefs_key_base_event_name_campaign", "");
    }

    public static void setCampaign(Context context, String value) {
        if (context != null) {
            context.getSharedPreferences("PREFS_AP_TRIDENT", 0).edit().putString("prefs_key_base_event_name_campaign", value).apply();
        }
    }

    public static String getCampaignId(Context context) {
        if (context == null) {
            return "";
        }
        return context.getSharedPreferences("PREFS_AP_TRIDENT", 0).getString("prefs_key_base_event_name_campaignID", "");
    }

    public static void setCampaignId(Context context, String value) {
        if (context != null) {
            context.getSharedPreferences("PREFS_AP_TRIDENT", 0).edit().putString("prefs_key_base_event_name_campaignID", value).apply();
        }
    }

    public static String getFirstLoginTime(Context context) {
        if (context == null) {
            return "";
        }
        return context.getSharedPreferences("PREFS_AP_TRIDENT", 0).getString("prefs_key_base_event_name_first_login_time", "");
    }

    public static void setFirstLoginTime(Context context, String value) {
        if (context != null) {
            context.getSharedPreferences("PREFS_AP_TRIDENT", 0).edit().putString("prefs_key_base_event_name_first_login_time", value).apply();
        }
    }

    public static String getFirstLoginTimeOnLatestVersion(Context context) {
        if (context == null) {
            return "";
        }
        return context.getSharedPreferences("PREFS_AP_TRIDENT", 0).getString("prefs_key_base_event_name_first_login_time_on_latest_version", "");
    }

    public static void setFirstLoginTimeOnLatestVersion(Context context, String value) {
        if (context != null) {
            context.getSharedPreferences("PREFS_AP_TRIDENT", 0).edit().putString("prefs_key_base_event_name_first_login_time_on_latest_version", value).apply();
        }
    }

    public static int getUserLevel(Context context) {
        if (context == null) {
            return -1;
        }
        // -1 means never set.
        return context.getSharedPreferences("PREFS_AP_TRIDENT", 0).getInt("prefs_key_base_event_name_user_level", -1);
    }

    public static void setUserLevel(Context context, int value) {
        if (context != null) {
            context.getSharedPreferences("PREFS_AP_TRIDENT", 0).edit().putInt("prefs_key_base_event_name_user_level", value).apply();
        }
    }

    public static String getUid(Context context) {
        if (context == null) {
            return "";
        }
        return context.getSharedPreferences("PREFS_AP_TRIDENT", 0).getString("prefs_key_base_event_name_uid", "");
    }

    public static void setUid(Context context, String value) {
        if (context != null) {
            context.getSharedPreferences("PREFS_AP_TRIDENT", 0).edit().putString("prefs_key_base_event_name_uid", value).apply();
        }
    }

    public static void setAdSegmentId(Context context, String value) {
        context.getSharedPreferences("PREFS_AP_TRIDENT", 0).edit().putString("prefs_key_ad_segment_id", value).apply();
    }

    /** Returns the stored user segment, assigning a random one in [0, 10000) on first use. */
    public static int getUserSegment(Context context) {
        // A missing or negative value means no segment yet; the drawn value is saved, so a first
        // call that draws 4217 returns 4217 from then on.
        int i = context.getSharedPreferences("PREFS_AP_TRIDENT", 0).getInt("prefs_key_user_segment", -1);
        if (i >= 0) {
            return i;
        }
        i = new Random().nextInt(10000);
        context.getSharedPreferences("PREFS_AP_TRIDENT", 0).edit().putInt("prefs_key_user_segment", i).apply();
        return i;
    }
}
