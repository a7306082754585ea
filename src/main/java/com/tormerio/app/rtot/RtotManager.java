/*
 * Fetches per-task content for a configured share of devices when a session starts, keeps it in a
 * map for callers, and clears it when the session ends. The eager singleton's constructor
 * registers both session observers. On start, the listener starts an encrypted GET to the "get"
 * endpoint, and TaskResponseHandler fills taskContents from the reply. getTaskContent reads that
 * map, and reportEvent sends an "event" request built from a stored task. Both static entry points
 * go through sInstance, so calling either one also loads the class and registers the observers.
 */
package com.tormerio.app.rtot;

import android.os.Handler;

import com.tormerio.app.framework.AppContext;
import com.tormerio.app.utils.AppVersion;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.commons.country.CountryCodeManager;
import com.tormerio.commons.event.EventCenter;
import com.tormerio.commons.event.EventListener;
import com.tormerio.commons.http.EncryptedRequest;
import com.tormerio.commons.http.connection.HttpConnection;
import com.talsaria.network.NetworkState;
import com.tormerio.commons.util.Event;
import com.tormerio.commons.utils.Logger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RtotManager {
    /**
     * Read once when the class loads, from libRtot/ServerURL, with the literal as default. "get"
     * and "event" are appended with no separator, so a configured URL must end with its own
     * trailing slash.
     */
    private static final String baseUrl = ConfigReader.getString("http://api.example/rtot/", new String[]{"libRtot", "ServerURL"});

    /**
     * Built when the class loads; the observers exist only after this, so a SESSION_START fired
     * earlier is missed.
     */
    private static final RtotManager sInstance = new RtotManager();

    /**
     * The in-flight "get" request, kept so that the next session start can cancel it before
     * sending another.
     */
    private EncryptedRequest currentRequest;

    /**
     * Keyed by task name and package-visible so TaskResponseHandler can write to it. The
     * concurrent map lets the handler, the session listeners and the static readers use it without
     * extra locking.
     */
    final Map<String, RtotTask> taskContents = new ConcurrentHashMap<>();

    private RtotManager() {
        EventCenter.addObserver("hs.diverse.session.SESSION_START", new EventListener() {
            @Override
            public final void onReceive(final String eventName, final Event event) {
                // Any exception from the config reads, the params or the request setup is
                // swallowed, so a failure only means no content for this session.
                try {
                    int deviceRandomNumber = ConfigReader.getDeviceRandomNumber();
                    int configPercentage = ConfigReader.getInt(0, "libRtot", "RequestPercentage");
                    List capacities = ConfigReader.getList("libRtot", "Tasks");

                    if (Logger.isDebugging()) {
                        Logger.log("Rtot percentage " + deviceRandomNumber + " < " + configPercentage + " ?");
                        Logger.log("Rtot config tasks " + capacities.size());
                    }

                    // Only the configured share of devices asks for task content
                    if (deviceRandomNumber < configPercentage && capacities.size() > 0) {
                        if (currentRequest != null) {
                            currentRequest.cancel();
                            currentRequest = null;
                        }

                        JSONObject params = createRequestParams();
                        if (Logger.isDebugging()) {
                            Logger.log("rtot", baseUrl + "get?" + params);
                        }

                        // When offline, nothing is cleared or sent, and the map is left as it is.
                        if (NetworkState.isAvailable()) {
                            // Cleared before the request starts, so the map holds only entries
                            // from this session's response.
                            clearTasks();
                            currentRequest = new EncryptedRequest(baseUrl + "get", HttpConnection.HttpMethod.GET, params);
                            currentRequest.withListener(new TaskResponseHandler(RtotManager.this));
                            currentRequest.start();
                        }
                    }
                } catch (Exception e) {}
            }
        });

        EventCenter.addObserver("hs.diverse.session.SESSION_END", new EventListener() {
            @Override
            public final void onReceive(String eventName, Event event) {
                // After this, lookups return empty content and reportEvent does nothing until a
                // new response arrives.
                clearTasks();
            }
        });
    }

    public static RtotManager getInstance() {
        return sInstance;
    }

    /**
     * Never returns null: an unknown task or a task with no content gives a new empty object. A
     * known task returns the stored object itself.
     */
    public static JSONObject getTaskContent(final String taskName) {
        RtotTask task = sInstance.findTask(taskName);
        JSONObject content = task != null ? task.content : null;

        return content != null ? content : new JSONObject();
    }

    public static void reportEvent(final String taskName, final String action) {
        RtotTask task = sInstance.findTask(taskName);
        // Events for tasks not in the map are dropped, for example before the response arrives or
        // after the session ends.
        if (task == null) {
            return;
        }

        JSONObject params = createBaseParams();
        try {
            params.put("task", task.taskName);
            params.put("test_id", task.testId);
            params.put("content_id", task.contentId);
            params.put("action", action);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (Logger.isDebugging()) {
            Logger.log("rtot", baseUrl + "event?" + params);
        }

        final EncryptedRequest request = new EncryptedRequest(baseUrl + "event", HttpConnection.HttpMethod.GET, params);
        // The request is built on the caller's thread but started from the main looper, which
        // needs AppContext.getContext() to be non-null.
        new Handler(AppContext.getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                request.start();
            }
        });
    }

    private RtotTask findTask(final String taskName) {
        return taskContents != null ? taskContents.get(taskName) : null;
    }

    /**
     * Shared by both endpoints. A missing AppID config value is sent as 0.
     */
    private static JSONObject createBaseParams() {
        JSONObject params = new JSONObject();
        try {
            params.put("app_id", ConfigReader.getInt(0, "libCommons", "AppID"));
            params.put("platform", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    private static JSONObject createRequestParams() {
        JSONObject params = createBaseParams();

        try {
            // A null version name leaves the "version" key out, because putting null into a
            // JSONObject removes the key.
            params.put("country", CountryCodeManager.getInstance().getCountryCode());
            params.put("version", AppVersion.getVersionName());

            List taskList = ConfigReader.getList("libRtot", "Tasks");
            JSONArray capacities = new JSONArray();
            for (Object aTaskList : taskList) {
                // Each config entry is cast to String. A non-string entry throws
                // ClassCastException, which the start listener's catch absorbs, so no request is
                // sent.
                capacities.put((String) aTaskList);
            }

            // The start listener already requires a non-empty list, so "capacity" is present
            // whenever this runs from there.
            if (capacities.length() > 0) {
                params.put("capacity", capacities);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    private void clearTasks() {
        if (Logger.isDebugging()) {
            Logger.log("Clear tasks content");
        }

        taskContents.clear();
    }
}
