/*
 * Static entry points that feed the shared EventManager singleton and the SessionPrefs store.
 * initialize hands the Application to that EventManager and records the app version and the first
 * session start time. The other methods write preferences through the context held by
 * AppContextHolder, or queue events on the same EventManager instance.
 */
package net.vallara.trident;

import android.app.Application;
import android.content.Context;

import com.google.gson.JsonObject;

import java.util.Map;

import net.vallara.logevent.inner.AppContextHolder;
import net.vallara.logevent.inner.EventManager;
import net.vallara.logevent.util.SessionPrefs;

/**
 * Public entry of the event store ("Trident"): events are kept in SQLite and sent in signed
 * batches (net.vallara.logevent).
 */
public final class AcbAPTrident {
    public AcbAPTrident(Context context) {
    }

    public static void initialize(Application application) {
        EventManager.InstanceHolder.instance.init(application);
        SessionPrefs.saveAppVersionInfo(application);
        SessionPrefs.setFirstSessionStartTime(application, System.currentTimeMillis());
    }

    public static void setAdSegmentId(String segmentId) {
        SessionPrefs.setAdSegmentId(AppContextHolder.getContext(), segmentId);
    }

    /** Records the user's choice and logs "set_gdpr", which sends what is stored. */
    public static void setGdprConsentGranted(boolean granted) {
        SessionPrefs.setGdprConsentGranted(AppContextHolder.getContext(), granted);
        // The preference is written before the event is queued, so the set_gdpr event finds the
        // new choice already stored.
        EventManager.InstanceHolder.instance.enqueueEvent("set_gdpr", null, null);
    }

    /** Values go into the event as strings, parameters as they are. */
    public void logEvent(String eventName, Map<String, String> values, JsonObject params) {
        JsonObject valueJson = new JsonObject();
        // A null map yields an empty value object rather than null, while params is passed on
        // unchanged, null included.
        if (values != null) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                valueJson.addProperty(entry.getKey(), entry.getValue());
            }
        }
        EventManager.InstanceHolder.instance.enqueueEvent(eventName, params, valueJson);
    }
}
