/*
 * Posts alert messages to a Slack incoming webhook. sendAlert builds a JSON body holding one
 * attachment, which takes its title from the configured prefix plus the alert type's title, its
 * color from the type and its text from the caller. postToSlack then sends it as a POST with
 * one-minute timeouts. Nothing is sent when no webhook URL is configured, and the outcome is only
 * logged.
 */
package net.vallara.ads.common.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

import net.vallara.AppConfig;
import net.vallara.ads.common.http.HttpRequest;
import com.tormerio.commons.http.connection.HttpConnection;

public final class SlackUtils {
    /**
     * Each constant pairs an attachment title with a color string that is copied verbatim into the
     * payload.
     */
    public enum AlertType {
        AD_CHANCE_WARNING("GoldenEye ad chance warning", "0xffff0000");

        String title;
        String color;

        AlertType(String title, String color) {
            this.title = title;
            this.color = color;
        }
    }

    /**
     * Returns the configured prefix plus a dash separator, so "Staging" becomes "Staging - ". With
     * no prefix set it returns an empty string, and titles carry no stray separator.
     */
    private static String getTitlePrefix() {
        String prefix = AppConfig.getInstance().titlePrefix;
        if (TextUtils.isEmpty(prefix)) {
            return "";
        } else {
            return prefix + " - ";
        }
    }

    /**
     * Callers get no result. Both listener branches only log the status message, code and body,
     * and a completed request whose code isn't 200 is still logged as an error.
     */
    private static void postToSlack(String content) {
        if (TextUtils.isEmpty(AppConfig.getInstance().slackWebhookUrl)) {
            return;
        }
        HttpRequest request = new HttpRequest(AppConfig.getInstance().slackWebhookUrl, HttpConnection.HttpMethod.POST);
        request.setBody(content);
        request.setConnectTimeout(60 * 1000);
        request.setReadTimeout(60 * 1000);
        request.setListener(new HttpRequest.Listener() {
            @Override
            public void onSuccess(HttpRequest request) {
                String msg = "getResponseMessage = " + request.responseMessage + ", getResponseCode = " + request.responseCode + ", getBodyString = " + request.getBodyString();
                if (request.responseCode == HttpURLConnection.HTTP_OK) {
                    Logger.info("GESlackUtils", msg);
                } else {
                    Logger.error("GESlackUtils", msg);
                }
            }

            @Override
            public void onFailure(HttpRequest request, ErrorInfo error) {
                String msg = "getResponseMessage = " + request.responseMessage + ", getResponseCode = " + request.responseCode + ", getBodyString = " + request.getBodyString();
                Logger.error("GESlackUtils", msg + ", error = " + error.toString());
            }
        });
        // Because the handler is bound to the main looper, this can run on a thread that has no
        // looper of its own.
        Handler handler = new Handler(Looper.getMainLooper());
        request.start(handler);
    }

    public static void sendAlert(String content, AlertType type) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("title", getTitlePrefix() + type.title);
            jsonObject1.put("color", type.color);
            jsonObject1.put("text", content);
            jsonArray.put(jsonObject1);
            jsonObject.put("attachments", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        postToSlack(jsonObject.toString());
    }
}
