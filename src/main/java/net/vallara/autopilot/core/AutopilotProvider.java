/*
 * Receives events from callers through ContentProvider.call and writes each one as a JSON row into
 * the event store. call() reads the method name and its extras, builds a Gson JsonObject for the
 * event (storeEvent for app and topic events, inline for ad clicks) and passes it to insert(),
 * which adds a timestamp and writes the row. The debug-config method only changes static logging
 * flags. The database helper is created in onCreate, which Android runs before any call reaches
 * the provider, and all the standard CRUD methods are empty.
 */
package net.vallara.autopilot.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.JsonObject;

import net.vallara.autopilot.event.EventDbHelper;
import net.vallara.autopilot.utils.DebugLog;
import net.vallara.autopilot.utils.Logger;

/**
 * Entry of the autopilot engine: keeps the app, topic and ad-click events that AutopilotEvents
 * sends in the event store (EventDbHelper).
 */
public final class AutopilotProvider extends ContentProvider {
    private EventDbHelper dbHelper;

    /**
     * The authority is the package name plus ".autopilot". Callers use this URI to reach the
     * provider, so it must match the authority the manifest declares for it.
     */
    public static Uri getProviderUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".autopilot");
    }

    @Override
    public boolean onCreate() {
        // One helper serves every call; the database is opened lazily on the first write, not
        // here.
        dbHelper = new EventDbHelper(getContext());
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Each known method ends with an empty Bundle and an unknown one returns null, which lets
        // the caller tell the two apart.
        switch (method) {
            case "CALL_LOG_APP_EVENT":
                // An app event has no topic, so topic_id is left out of its JSON.
                storeEvent(null, extras.getString("EXTRA_KEY_EVENT_NAME"), extras);
                break;
            case "CALL_LOG_TOPIC_EVENT":
                storeEvent(extras.getString("EXTRA_KEY_TOPIC_ID"), extras.getString("EXTRA_KEY_EVENT_NAME"), extras);
                break;
            case "CALL_LOG_AD_CLICK": {
                JsonObject json = new JsonObject();
                // An ad click stores the ad type as the event name and the ad network beside it,
                // with no value field.
                json.addProperty("name", extras.getString("EXTRA_KEY_AD_TYPE"));
                json.addProperty("ad_network", extras.getString("EXTRA_KEY_AD_NETWORK"));
                insert(json);
                break;
            }
            case "CALL_SET_DEBUG_CONFIG":
                // This step can only turn logging on, never off. The assertion flag is always
                // overwritten, and it becomes false when the extra is absent, because getBoolean
                // defaults to false.
                if (extras.getBoolean("EXTRA_KEY_ENABLE_LOG")) {
                    Logger.enable();
                    DebugLog.loggingEnabled = true;
                }
                DebugLog.assertionsEnabled = extras.getBoolean("EXTRA_KEY_CRASH_IN_DEBUG");
                break;
            // Accepted without any action, so it still returns an empty Bundle.
            case "CALL_REQUEST_ACTIVE_FRAMEWORK":
                break;
            default:
                return null;
        }
        return new Bundle();
    }

    /**
     * For topic "t", name "open" and a value of 2 this builds
     * {"topic_id":"t","name":"open","value":2.0}. If the value extra holds something other than a
     * double, Bundle.getDouble returns 0.0.
     */
    private void storeEvent(String topicId, String name, Bundle extras) {
        JsonObject json = new JsonObject();
        if (topicId != null) {
            json.addProperty("topic_id", topicId);
        }
        json.addProperty("name", name);
        if (extras.containsKey("EXTRA_KEY_EVENT_VALUE")) {
            json.addProperty("value", extras.getDouble("EXTRA_KEY_EVENT_VALUE"));
        }
        insert(json);
    }

    private void insert(JsonObject json) {
        // Each row holds the event's JSON text and the wall-clock time of the write in
        // milliseconds. The row id that insert returns is not used.
        ContentValues values = new ContentValues();
        values.put("EVENT_JSON", json.toString());
        values.put("TIMESTAMP", System.currentTimeMillis());
        dbHelper.getWritableDatabase().insert("TABLE_EVENTS", null, values);
    }

    /**
     * The provider exposes no rows, so every data method here returns null or 0.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
