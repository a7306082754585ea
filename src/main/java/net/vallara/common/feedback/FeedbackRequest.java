/*
 * Sends user feedback to a remote endpoint as a service request. The endpoint comes from
 * configuration with a built-in fallback. The JSON body holds app and device data, the user's
 * email and message, and a timestamp. The outcome is forwarded to an optional ErrorCallback.
 */
package net.vallara.common.feedback;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

import com.tormerio.app.utils.AppVersion;
import com.tormerio.commons.config.ConfigReader;

import net.vallara.common.error.AcbError;
import net.vallara.common.error.ErrorCallback;
import com.tormerio.app.framework.AppContext;
import net.vallara.internal.service.AppUtils;
import net.vallara.internal.service.BaseServiceRequest;
import net.vallara.internal.service.ServiceResult;

import org.json.JSONException;
import org.json.JSONObject;

public final class FeedbackRequest extends BaseServiceRequest {

    private ErrorCallback callback;
    private String userEmail;
    private String content;

    public FeedbackRequest(String email, String message, ErrorCallback callback) {
        this.callback = callback;
        userEmail = email;
        content = message;
    }

    @Override
    public final String getPath() {
        // Joins the email, the message and "feedback" with slashes, in that order.
        return userEmail + "/" + content + "/feedback";
    }

    @Override
    public final String getUrl() {
        // Read from the configuration path libCommons, Feedback, URL; the literal is used only
        // when that path is not set.
        return ConfigReader.getString("https://feedback-api.example/feedback", new String[]{"libCommons", "Feedback", "URL"});
    }

    @Override
    public final void onRequestSucceeded(ServiceResult result) {
        // The callback may be null, in which case the outcome is simply dropped.
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    public final void onRequestFailed(AcbError error) {
        if (callback != null) {
            callback.onError(error);
        }
    }

    @Override
    public final void start() {
        super.start();
    }

    @Override
    public final ServiceResult parseResponse(JSONObject json) {
        // The response body is not parsed, so onRequestSucceeded receives no feedback-specific
        // data.
        return null;
    }

    @Override
    public final JSONObject getRequestBody() {
        // Body layout: app, bundle_id and platform at the top level, device data under "appdata",
        // the user's input under "feedback", and the send time in milliseconds.
        JSONObject requestJson = new JSONObject();
        try {
            Context context = AppContext.getContext();
            requestJson.put("app", AppUtils.getAppName(context));
            requestJson.put("bundle_id", context.getPackageName());
            requestJson.put("platform", "android");
            JSONObject appData = new JSONObject();
            appData.put("version_name", AppVersion.getVersionName());
            appData.put("os_version", Build.VERSION.SDK_INT);
            appData.put("device_model", Build.BRAND);
            appData.put("country", Locale.getDefault().getCountry());
            appData.put("language", Locale.getDefault().getLanguage());

            requestJson.put("appdata", appData);

            JSONObject feedbackData = new JSONObject();
            feedbackData.put("user_email", userEmail);
            feedbackData.put("content", content);

            requestJson.put("feedback", feedbackData);

            requestJson.put("timestamp", System.currentTimeMillis());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestJson;
    }
}
