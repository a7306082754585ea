/*
 * Keeps a push device token in the default Preferences and reports it to a configured server with
 * a GET request. saveDeviceToken stores a changed token and broadcasts that it was received.
 * uploadTokenIfChanged runs only with accepted consent: it compares the stored token and app
 * version against the pair the server last confirmed, and if either differs and the config gate
 * allows, it starts a TokenUploadThread. That thread records the pair as confirmed only when the
 * request succeeds, so a failed upload is attempted again on a later call. reportRegisterFailure
 * logs and broadcasts the error instead.
 */
package com.tormerio.app.push;

import android.os.Build;
import android.text.TextUtils;

import com.tormerio.app.framework.ConsentManager;
import com.tormerio.app.framework.HSApplication;
import com.tormerio.app.utils.AppVersion;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.commons.event.EventCenter;
import com.tormerio.commons.http.HttpRequest;
import com.tormerio.commons.http.connection.HttpConnection;
import com.tormerio.commons.util.Event;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.Preferences;

import net.vallara.common.analytics.AnalyticsLogger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class PushTokenManager {

    /**
     * Log tag shared with PushRegisterCallback.
     */
    static final String TAG = "a";

    /**
     * Created eagerly when the class loads; getInstance only returns it.
     */
    private static final PushTokenManager instance= new PushTokenManager();
    private final String KEY_DEVICE_TOKEN = "hs.app.umeng.push.device_token";
    private final String KEY_DEVICE_TOKEN_SERVER = "hs.app.umeng.push.device_token_server";
    private final String KEY_DEVICE_TOKEN_SERVER_VERSION = "hs.app.umeng.push.device_token_server_version";

    public static PushTokenManager getInstance() {
        return instance;
    }

    // Uploads the stored token once consent is given and the token or app version changed since the last upload.
    static void uploadTokenIfChanged(PushTokenManager manager) {
        // Any state other than ACCEPTED returns without recording anything, so the method must be
        // called again after consent is given.
        if (ConsentManager.getConsentState() == ConsentManager.ConsentState.ACCEPTED) {
            String token = getDeviceToken();
            // An empty token means saveDeviceToken has not stored one yet, so there is nothing to
            // send.
            if (!TextUtils.isEmpty(token)) {
                Preferences prefs = Preferences.getDefault();
                String oldToken = prefs.getString("hs.app.umeng.push.device_token_server", "");
                String version = AppVersion.getVersionName();
                String oldVersion = prefs.getString("hs.app.umeng.push.device_token_server_version", "");
                // For example, if the token is unchanged but the version name differs from the
                // stored server version, the check passes and an upload starts. It is also gated
                // on the libCommons/Analytics/SendToServer value read through ConfigReader.
                if ((!TextUtils.equals(token, oldToken) || !TextUtils.equals(version, oldVersion))
                        && ConfigReader.getBoolean(false, new String[]{"libCommons", "Analytics", "SendToServer"})) {
                    String appName = HSApplication.get().getPackageName();
                    // Logger.isDebugging() chooses which of two URLs is passed to ConfigReader
                    // together with the libFramework/Push/TokenURL path.
                    String url = ConfigReader.getString(Logger.isDebugging() ? "https://dev-api.example:7443/MobileAppServlet/MobileAppServlet"
                            : "https://api.example/token", new String[]{"libFramework", "Push", "TokenURL"});
                    // Each call that passes the checks starts its own thread; the comparison keeps
                    // passing until a successful upload updates the stored pair.
                    new TokenUploadThread(manager, url, token, appName, version, oldToken, prefs).start();
                }
            }
        }
    }

    /**
     * Storing the same token again does nothing and broadcasts nothing; only a different value is
     * saved and announced with TOKEN_STRING.
     */
    static void saveDeviceToken(PushTokenManager manager, String token) {
        if (!TextUtils.equals(token, getDeviceToken())) {
            Preferences.getDefault().putString("hs.app.umeng.push.device_token", token);
            Event params = new Event();
            params.put("TOKEN_STRING", token);
            EventCenter.broadcast("hs.app.push.DEVICETOKEN_RECEIVED", params);
        }
    }

    /**
     * Sends the error both to analytics and as a broadcast with ERROR_STRING; the stored token is
     * left as it is.
     */
    static void reportRegisterFailure(PushTokenManager manager, String error) {
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("Error Msg", error);
        AnalyticsLogger.logEvent("Umeng_Get_Token_Failed", hashMap);
        Event tokenFailedParameter = new Event();
        tokenFailedParameter.put("ERROR_STRING", error);
        EventCenter.broadcast("hs.app.push.DEVICETOKEN_REQUEST_FAILED", tokenFailedParameter);
    }

    /**
     * Returns an empty string when no token has been saved, which uploadTokenIfChanged treats as
     * "nothing to upload".
     */
    static String getDeviceToken() {
        return Preferences.getDefault().getString("hs.app.umeng.push.device_token", "");
    }

    /**
     * Carries the values captured by uploadTokenIfChanged at check time, so the URL matches what
     * was compared.
     */
    static final class TokenUploadThread extends Thread {
        final String url;
        final String token;
        final String appName;
        final String version;
        final String oldToken;
        final Preferences prefs;
        final PushTokenManager manager;

        TokenUploadThread(PushTokenManager manager, String url, String token, String appName, String version, String oldToken, Preferences prefs) {
            super();
            this.manager = manager;
            this.url = url;
            this.token = token;
            this.appName = appName;
            this.version = version;
            this.oldToken = oldToken;
            this.prefs = prefs;
        }

        @Override
        public final void run() {
            StringBuffer urlBuilder = new StringBuffer(this.url);
            urlBuilder.append("?Token=").append(this.token);
            urlBuilder.append("&AppName=").append(this.appName);
            urlBuilder.append("&Version=").append(this.version);
            // The raw offset in seconds, without daylight saving; for example, UTC+5:30 is
            // 19800000 ms / 1000 = 19800.
            urlBuilder.append("&TimeZone=").append(String.valueOf(TimeZone.getDefault().getRawOffset() / 1000));
            // Language and country joined by an underscore, for example "en_US"; an empty country
            // gives "en_".
            urlBuilder.append("&Locale=").append((Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry()));
            urlBuilder.append("&Platform=").append("Android");
            urlBuilder.append("&OSVersion=").append(Build.VERSION.RELEASE);
            // Old_Token is sent only when a previous server token exists and differs ignoring
            // case. The gate above compares case-sensitively, so a change in case alone uploads
            // without Old_Token.
            if (!TextUtils.isEmpty(this.oldToken) && !this.oldToken.equalsIgnoreCase(this.token)) {
                urlBuilder.append("&Old_Token=").append(this.oldToken);
            }
            Logger.log("send to server end, url is " + urlBuilder.toString());
            HttpRequest request = new HttpRequest(urlBuilder.toString(), HttpConnection.HttpMethod.GET);
            // startSync blocks until the request finishes, which is why this runs on its own
            // thread.
            request.startSync();
            String log;
            if (request.isSuccessful()) {
                // The confirmed pair is updated only on success; after a failure, the next
                // uploadTokenIfChanged still sees a difference and uploads again.
                this.prefs.putString("hs.app.umeng.push.device_token_server", this.token);
                this.prefs.putString("hs.app.umeng.push.device_token_server_version", this.version);
                log = "update to server successful";
            } else {
                log = "update to server failed, error =" + request.getError();
            }
            Logger.log(log);
        }
    }
}
