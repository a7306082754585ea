package com.tormerio.app.push;

import android.text.TextUtils;

import com.tormerio.app.framework.ConsentManager;
import com.tormerio.app.framework.HSApplication;
import com.tormerio.app.utils.AppVersion;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.commons.event.EventCenter;
import com.tormerio.commons.util.Event;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.Preferences;

import net.vallara.common.analytics.AnalyticsLogger;

import java.util.HashMap;
import java.util.Map;

public class PushTokenManager {

    /**
     * Log tag shared with PushRegisterCallback.
     */
    static final String TAG = "a";

    private static final PushTokenManager instance= new PushTokenManager();
    private final String KEY_DEVICE_TOKEN = "hs.app.umeng.push.device_token";
    private final String KEY_DEVICE_TOKEN_SERVER = "hs.app.umeng.push.device_token_server";
    private final String KEY_DEVICE_TOKEN_SERVER_VERSION = "hs.app.umeng.push.device_token_server_version";

    public static PushTokenManager getInstance() {
        return instance;
    }

    // Uploads the stored token once consent is given and the token or app version changed since the last upload.
    static void access$1100(PushTokenManager manager) {
        if (ConsentManager.getConsentState() == ConsentManager.ConsentState.ACCEPTED) {
            String token = getDeviceToken();
            if (!TextUtils.isEmpty(token)) {
                Preferences prefs = Preferences.getDefault();
                // Missing values read as "", so the first valid token always differs and is
                // uploaded.
                String oldToken = prefs.getString("hs.app.umeng.push.device_token_server", "");
                String version = AppVersion.getVersionName();
                String oldVersion = prefs.getString("hs.app.umeng.push.device_token_server_version", "");
                if ((!TextUtils.equals(token, oldToken) || !TextUtils.equals(version, oldVersion))
                        && ConfigReader.getBoolean(false, new String[]{"libCommons", "Analytics", "SendToServer"})) {
                    String appName = HSApplication.get().getPackageName();
                    String url = ConfigReader.getString(Logger.isDebugging() ? "https://dev-api.example:7443/MobileAppServlet/MobileAppServlet"
                            : "https://api.example/token", new String[]{"libFramework", "Push", "TokenURL"});
                    // Upload runs on a new thread; the stored server token and version change only
                    // after success, so a failed upload is retried on the next call.
                    new PushTokenManager$2(manager, url, token, appName, version, oldToken, prefs).start();
                }
            }
        }
    }

    /**
     * Stores and announces the token only if it differs from the stored one, so a repeated token
     * dispatches no event.
     */
    static void access$1200(PushTokenManager manager, String token) {
        if (!TextUtils.equals(token, getDeviceToken())) {
            Preferences.getDefault().putString("hs.app.umeng.push.device_token", token);
            Event params = new Event();
            params.put("TOKEN_STRING", token);
            EventCenter.broadcast("hs.app.push.DEVICETOKEN_RECEIVED", params);
        }
    }

    /**
     * Reports a failed registration to analytics and to listeners of the failure event.
     */
    static void access$1800(PushTokenManager manager, String error) {
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("Error Msg", error);
        AnalyticsLogger.logEvent("Umeng_Get_Token_Failed", hashMap);
        Event tokenFailedParameter = new Event();
        tokenFailedParameter.put("ERROR_STRING", error);
        EventCenter.broadcast("hs.app.push.DEVICETOKEN_REQUEST_FAILED", tokenFailedParameter);
    }

    /**
     * Returns "" when no token has been stored.
     */
    static String getDeviceToken() {
        String deviceToken = Preferences.getDefault().getString("hs.app.umeng.push.device_token", "");
        return deviceToken;
    }


}
