/*
 * Reads the user facts for the autopilot request from the private "autopilot" SharedPreferences.
 * Each getter opens that preference file by name and returns a default when a key is missing.
 */
package net.vallara.autopilot.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The user facts the autopilot request carries, kept in the "autopilot" preferences.
 */
final class PreferenceStore {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("autopilot", Context.MODE_PRIVATE);
    }

    private static Boolean getFlag(Context context, String key) {
        // Returns three states: null when the key was never stored, otherwise the stored boolean.
        // This lets callers tell "unknown" apart from false.
        return prefs(context).contains(key) ? prefs(context).getBoolean(key, false) : null;
    }

    static Boolean isSampleUser(Context context) {
        return getFlag(context, "is_sample_user");
    }

    static Boolean isAuthorized(Context context) {
        return getFlag(context, "is_authorized");
    }

    static JsonObject getCustomAudience(Context context) {
        // The default "{}" gives an empty object. A stored value that is not a JSON object makes
        // getAsJsonObject throw.
        return new JsonParser().parse(prefs(context).getString("custom_audience", "{}")).getAsJsonObject();
    }

    static long getServerTimeOffset(Context context) {
        // Defaults to 0, which means no adjustment when no offset was stored.
        return prefs(context).getLong("server_time_offset", 0);
    }

    static String getDeviceId(Context context) {
        return prefs(context).getString("device_id", "");
    }

    static String getCustomerUserId(Context context) {
        return prefs(context).getString("customer_user_id", "");
    }

    static boolean isExistingUser(Context context) {
        return prefs(context).getBoolean("is_existing_user", false);
    }
}
