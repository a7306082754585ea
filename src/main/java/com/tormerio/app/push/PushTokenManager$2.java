package com.tormerio.app.push;

import android.os.Build;
import android.text.TextUtils;

import com.tormerio.commons.http.HttpRequest;
import com.tormerio.commons.http.connection.HttpConnection;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.Preferences;

import java.util.Locale;
import java.util.TimeZone;

/**
 * One-shot thread that sends the token by GET and records it as uploaded only on success.
 */
final class PushTokenManager$2 extends Thread {
    final String url;
    final String token;
    final String appName;
    final String version;
    final String oldToken;
    final Preferences prefs;
    final PushTokenManager manager;

    PushTokenManager$2(PushTokenManager manager, String url, String token, String appName, String version, String oldToken, Preferences prefs) {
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
        // Values are appended unencoded, so characters such as '&' or spaces in them reach the
        // query as they are.
        urlBuilder.append("?Token=").append(this.token);
        urlBuilder.append("&AppName=").append(this.appName);
        urlBuilder.append("&Version=").append(this.version);
        // Raw offset in seconds, excluding daylight saving; UTC+8 gives 28800000 / 1000 = 28800.
        urlBuilder.append("&TimeZone=").append(String.valueOf(TimeZone.getDefault().getRawOffset() / 1000));
        urlBuilder.append("&Locale=").append((Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry()));
        urlBuilder.append("&Platform=").append("Android");
        urlBuilder.append("&OSVersion=").append(Build.VERSION.RELEASE);
        // Sends the previous token only when it exists and differs, ignoring case.
        if (!TextUtils.isEmpty(this.oldToken) && !this.oldToken.equalsIgnoreCase(this.token)) {
            urlBuilder.append("&Old_Token=").append(this.oldToken);
        }
        Logger.log("send to server end, url is " + urlBuilder.toString());
        HttpRequest request = new HttpRequest(urlBuilder.toString(), HttpConnection.HttpMethod.GET);
        // Blocks this worker thread until the request completes.
        request.startSync();
        String log;
        if (request.isSuccessful()) {
            this.prefs.putString("hs.app.umeng.push.device_token_server", this.token);
            this.prefs.putString("hs.app.umeng.push.device_token_server_version", this.version);
            log = "update to server successful";
        } else {
            log = "update to server failed, error =" + request.getError();
        }
        Logger.log(log);
    }
}
