/*
 * Collects analytics events, stores them through a background Handler, and uploads the stored
 * events to a signed HTTP endpoint. init binds the singleton to the Application, builds a Handler
 * on TridentThread's looper that dispatches to MessageHandlerCallback, and registers session start
 * and end listeners. enqueueEvent and logEvent then post message 1 to that Handler. The callback
 * later calls uploadAllEvents, which splits the stored rows into batches for uploadEvents. That
 * method adds device and campaign attributes, posts the batch, and deletes the rows only on the
 * result codes checked in its listener. The context, storage, handler and connectivityReceiver
 * fields are shared with the callback and the listeners.
 */
package net.vallara.logevent.inner;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.tormerio.commons.country.CountryCodeManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.vallara.logevent.config.AppIdentity;
import net.vallara.logevent.event.EventDatabase;
import net.vallara.logevent.event.EventNameBuilder;
import net.vallara.logevent.event.EventRecord;
import com.tormerio.commons.http.connection.HttpConnection;
import net.vallara.logevent.request.HttpTask;
import net.vallara.logevent.request.SignedRequest;
import net.vallara.logevent.util.AppVersionInfo;
import net.vallara.logevent.util.ConsentChecker;
import net.vallara.logevent.util.JsonFormatter;
import net.vallara.logevent.util.LogError;
import net.vallara.logevent.util.Logger;
import net.vallara.logevent.util.SessionPrefs;

import org.json.JSONException;
import org.json.JSONObject;

//统一管理
public final class EventManager {
    /**
     * Set once by init and null before it.
     */
    Context context;
    /**
     * Opened in init; the callback inserts and trims rows, and upload results delete them batch by
     * batch.
     */
    EventDatabase storage = null;
    /**
     * Bound to TridentThread's looper, so every message it receives is handled one at a time on
     * that thread.
     */
    Handler handler;

    //空值或占位值（null、others、unknown、none）返回空串
    private static String sanitize(String s) {
        // Compares lowercase with commas on both sides so only whole placeholder words match: "None"
        // becomes "", but "no" stays because ",no," is absent.
        return TextUtils.isEmpty(s) || ",null,others,unknown,none,".contains("," + s.toLowerCase() + ",") ? "" : s;
    }
    /**
     * Non-null only while the callback has a connectivity receiver registered; the receiver clears
     * it when the network comes back.
     */
    BroadcastReceiver connectivityReceiver = null;
    //方法中统计次数
    int successCount = 0;
    //200毫秒
    private final long delayMillis = 200;
    /**
     * Builds {"event":{"name":..., values..., parameters...}} and posts it as message 1; the row
     * is stored later on the Trident thread. init must have run first, because handler is created
     * there.
     */
    public final void enqueueEvent(String eventName, JsonObject paraJson, JsonObject valueJson) {
        //先保存本地，然后异步提交到网络

        JsonObject jsonObj = new JsonObject();
        JsonObject eventObj = new JsonObject();
        eventObj.addProperty("name", eventName);

        //添加values到jsObj对象
        if (valueJson != null && valueJson.size() > 0) {
            // Values are flattened to strings, so {"amount":5} becomes "amount":"5" in the event.
            Iterator iter = valueJson.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                Object key = entry.getKey();
                JsonElement val = (JsonElement) entry.getValue();
                eventObj.addProperty(key.toString(), val.getAsString());
            }
        }

        //添加parameters到jsObj对象
        if (paraJson == null) {
            paraJson = new JsonObject();
        }
        // Parameters are copied after the values and keep their JSON form, so a parameter with the
        // same key as a value replaces it.
        if (paraJson.size() > 0) {
            Iterator<String> iter = paraJson.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                JsonElement val = paraJson.get(key);
                eventObj.add(key, val);
            }
        }

        jsonObj.add("event", eventObj);
        Logger.logWithCaller("log event json: " + jsonObj.toString());

        handler.sendMessage(handler.obtainMessage(1, jsonObj));
    }
    private EventManager() {
    }

    /**
     * Opens the store and its thread, and follows the app's sessions; called once at start by
     * AcbAPTrident.initialize.
     */
    public final synchronized void init(Application application) {
        // A second call with the same Application returns here, so storage, handler and listeners
        // are created only once.
        if (!AppContextHolder.setApplication(application)) {
            return;
        }
        context = application;
        storage = new EventDatabase(application);
        handler = new Handler(TridentThread.getHandler().getLooper(), new MessageHandlerCallback(this));
        SessionTracker.setListeners(new SessionStartListener(this), new SessionEndListener(this));
        // Message 4 makes the Trident thread call CountryCodeManager.getInstance() at start-up.
        handler.sendEmptyMessage(4);
    }

    /**
     * Posts to the shared Trident handler, so enqueueEvent runs on that thread; the event is
     * enqueued with no parameters or values.
     */
    public final void logEvent(final Context context, final String eventName, final Double eventValue) {
        if (TridentThread.getHandler() != null || ConsentChecker.isDebugMode(context)) {
            TridentThread.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    enqueueEvent(eventName, null, null);
                }
            });
        }
    }

    /**
     * Sends one batch: it builds a body of app, device and campaign attributes plus the events,
     * signs it and posts it. Rows are deleted only inside the result listener, so any early return
     * leaves them stored for a later upload.
     */
    private void uploadEvents(final List<EventRecord> events, String url, String reason) {
        JsonObject jObj;

        try {
            //初始化jsObj对象
            jObj = new JsonObject();

            //根据版本信息更新平台设备等信息
            Boolean gdprStatus = SessionPrefs.getGdprConsentGranted(context);
            if (gdprStatus != null) {
                jObj.addProperty("gdpr_status", gdprStatus);
            }

            jObj.addProperty("ProductName", context.getPackageName());
            jObj.addProperty("platform", "android");

            jObj.addProperty("country", sanitize(CountryCodeManager.getInstance().getCountryCode()));

            String versionName = android.os.Build.VERSION.RELEASE;
            jObj.addProperty("os_version", sanitize(versionName));
            jObj.addProperty("app_version", AppVersionInfo.getVersionName(this.context));
            jObj.addProperty("version_code", AppVersionInfo.getVersionCode(this.context));
            jObj.addProperty("device_type", "Phone");
            jObj.addProperty("device_brand", sanitize(android.os.Build.BRAND));
            jObj.addProperty("device_model", sanitize(android.os.Build.MODEL));

            jObj.addProperty("language", Locale.getDefault().toString());
            jObj.addProperty("media", SessionPrefs.getMedia(AppContextHolder.getContext()));
            jObj.addProperty("campaign", SessionPrefs.getCampaign(AppContextHolder.getContext()));
            jObj.addProperty("campaignID", SessionPrefs.getCampaignId(AppContextHolder.getContext()));

            jObj.addProperty("first_launch_app_version", SessionPrefs.getMediaFirstLaunchAppVersion(AppContextHolder.getContext()));
            jObj.addProperty("first_login_time", SessionPrefs.getFirstLoginTime(AppContextHolder.getContext()));
            jObj.addProperty("first_login_time_on_latest_version", SessionPrefs.getFirstLoginTimeOnLatestVersion(AppContextHolder.getContext()));
            jObj.addProperty("user_level", SessionPrefs.getUserLevel(AppContextHolder.getContext()));
            jObj.addProperty("uid", SessionPrefs.getUid(AppContextHolder.getContext()));

            TimeZone tz = TimeZone.getDefault();
            // getRawOffset is in milliseconds and ignores daylight saving; UTC+8 gives 28,800,000
            // / 1000 = 28800 seconds.
            int gmtOffset = tz.getRawOffset() / 1000;
            jObj.addProperty("time_zone", gmtOffset);

            jObj.addProperty("request_timestamp", System.currentTimeMillis());
        } catch (Exception e) {
            // Any failure while collecting attributes abandons this attempt, and the batch stays
            // stored.
            Logger.logWithCaller("EventMgr.err:" + e.getMessage());
            return;
        }

        // uploadAllEvents passes an empty url, so the endpoint comes entirely from
        // EventNameBuilder.
        String requestUrl = EventNameBuilder.build(context, url);
        //URL 为空，则不上报
        if (!TextUtils.isEmpty(requestUrl)) {
            final JsonArray uploadJsonArray = new JsonArray();
            for (EventRecord event : events) {
                try {
                    // Each stored row is parsed again and tagged with its database id as count_id.
                    // Rows whose JSON fails to parse are left out of the array, but they remain in
                    // events and are deleted with the batch on success.
                    JsonObject jsonEvent = new JsonParser().parse(event.eventJson).getAsJsonObject();

                    jsonEvent.addProperty("count_id", event.eventId);
                    uploadJsonArray.add(jsonEvent);
                } catch (JsonSyntaxException e) {
                }
            }

            //添加事件列表
            jObj.add("events", uploadJsonArray);
            jObj.addProperty("request_reason", reason);
            jObj.addProperty("request_event_count", uploadJsonArray.size());
            // The counter is read before it is incremented, so this request carries the stored
            // value and the next request sees one more.
            jObj.addProperty("request_count_id", SessionPrefs.getRequestCount(context));
            jObj.addProperty("user_segment", SessionPrefs.getUserSegment(context));
            SessionPrefs.incrementRequestCount(context);

            JSONObject postJsonObj = null;
            try {
                // The Gson tree is serialised into an org.json JSONObject for SignedRequest; if
                // that fails, postJsonObj stays null.
                postJsonObj = new JSONObject(jObj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Logger.debug("Trident-Upload", "Upload Json:" + JsonFormatter.formatJson(jObj.toString()));

            SignedRequest request = new SignedRequest(requestUrl, HttpConnection.HttpMethod.POST, postJsonObj);
            String key;
            String ver_key;
            // In debug mode the request is signed with the debug hash key and key id "1";
            // otherwise it uses the configured key and its id.
            if (ConsentChecker.isDebugMode(this.context)) {
                key = AppIdentity.get(context).getDebugHashKey();
                ver_key = "1";
            } else {
                key = AppIdentity.get(context).getHashKey();
                ver_key = AppIdentity.get(context).getHashKeyId();
            }
            request.setHashKeys(key, ver_key);
            request.setResultListener(new HttpTask.ResultListener() {

                @Override
                public void onComplete(HttpTask httptask) {
                    final int responseCode = httptask.responseCode;
                    LogError error;
                        // 连接成功
                        Logger.logWithCaller("connect success");
                        try {
                            // A batch counts as accepted only when the HTTP call succeeded and the
                            // body's meta.code is 200; the whole batch is then deleted.
                            if (httptask.isSuccess()) {
                                JsonObject bodyJson = new JsonParser().parse(httptask.getResponseString()).getAsJsonObject();
                                boolean success = false;
                                int code = -1;
                                //解析数据
                                JsonObject meta = bodyJson.getAsJsonObject("meta");
                                if (meta != null && meta.has("code")) {
                                    code = meta.get("code").getAsInt();
                                    if (code == 200) {
                                        Logger.logWithCaller("ApTrident-Submit return bodyJson:" + JsonFormatter.formatJson(bodyJson));
                                        Logger.debug("ApTrident-METACODE return bodyJson:", "metacode 200: " + successCount);
                                        successCount++;
                                        success = true;
                                    }
                                }
                                if (success) {
                                    storage.deleteEvents(events);

                                    for (EventRecord event : events) {
                                        Logger.debug("ApTrident-Submit", "success - " + event.eventJson);
                                    }
                                } else if (meta != null && meta.has("code")) {
                                    error = new LogError(responseCode, meta.toString());
                                    // Other outcomes delete the batch only for error codes 201 to
                                    // 299. The strict bounds leave out 200, so a 200 response
                                    // whose meta.code is, say, 500 keeps the rows for the next
                                    // upload.
                                    if (error.errorCode > 200 && error.errorCode < 300) {
                                        storage.deleteEvents(events);
                                    }
                                    Logger.debug("ApTrident-Submit", "failed - " + error);
                                }
                            } else {
                                error = new LogError(responseCode, httptask.responseMessage);
                                if (error.errorCode > 200 && error.errorCode < 300) {
                                    storage.deleteEvents(events);
                                }

                                Logger.debug("ApTrident-Submit", "failed - " + error);
                            }
                        } catch (Exception e) {
                            // A body that is not a JSON object, or a meta.code that is not
                            // numeric, ends up here and is judged by the same 201–299 rule.
                            error = new LogError(responseCode, e.getMessage());
                            if (error.errorCode > 200 && error.errorCode < 300) {
                                storage.deleteEvents(events);
                            }

                            Logger.debug("ApTrident-Submit", "failed - " + error);
                        }

                }

                @Override
                public void onError(LogError error) {
                    if (error.errorCode > 200 && error.errorCode < 300) {
                        storage.deleteEvents(events);
                    }

                    Logger.debug("ApTrident-Submit", "failed - " + error);
                }
            });

            request.executeSync();
        } else {
            Logger.logWithCaller("getRemoteUploadUrl is Empty:" + requestUrl);
        }
    }

    //分批（每批最多60条）提交数据库中的全部事件
    static void uploadAllEvents(EventManager manager, String reason) {
        // Loads every stored row and sends the rows in batches of 60, in load order; 130 rows
        // become uploads of 60, 60 and 10. Each batch succeeds or fails on its own, and all of
        // them carry the same reason string.
        List<EventRecord> events = manager.storage.loadAllEvents();
        if (events.size() == 0) {
            return;
        }

        int batchMaxCount = 60;
        List<EventRecord> batch = new ArrayList<>();
        for (EventRecord event : events) {
            batch.add(event);

            if (batch.size() >= batchMaxCount) {
                manager.uploadEvents(batch, "", reason);
                batch = new ArrayList<>();
            }
        }

        if (batch.size() > 0) {
            manager.uploadEvents(batch, "", reason);
        }
    }
    /**
     * The JVM creates instance on first access to InstanceHolder, and the private constructor
     * makes this the only EventManager.
     */
    public static final class InstanceHolder {
        public static final EventManager instance = new EventManager();

    }
}
