/*
 * Holds an app version code, app version name and OS version, and converts them to and from a flat
 * JSON object whose key names are set once in the static block.
 */
package net.vallara.common.utils;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class VersionInfo {
    public int appVersionCode;
    public String appVersion;
    public String osVersion;

    private static String appVersionCodeKey;
    private static String appVersionKey;
    private static String osVersionKey;
    static {
        appVersionCodeKey = "appVersionCode";
        appVersionKey = "appVersion";
        osVersionKey = "osVersion";
    }

    /**
     * Returns null for null or empty text, for text that is not a JSON object, and when appVersion
     * or osVersion is absent, since getString throws for a missing key. A missing appVersionCode
     * does not fail and becomes -1.
     */
    public static VersionInfo fromJson(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            VersionInfo versionInfo = new VersionInfo();
            versionInfo.appVersionCode = jsonObject.optInt(appVersionCodeKey, -1);
            versionInfo.appVersion = jsonObject.getString(appVersionKey);
            versionInfo.osVersion = jsonObject.getString(osVersionKey);
            return versionInfo;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Serializes the three fields under the same keys fromJson reads, so the output parses back.
     * Returns an empty string if building the JSON throws.
     */
    public final String toString() {
        String res = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(appVersionCodeKey, appVersionCode);
            jsonObject.put(appVersionKey, appVersion);
            jsonObject.put(osVersionKey, osVersion);
            res = jsonObject.toString();
        } catch (JSONException e) {
            //Just ignore
        }
        return res;
    }
}
