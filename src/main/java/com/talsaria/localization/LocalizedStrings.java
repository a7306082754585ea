/*
 * Keeps one process-wide table of localized texts. The first getInstance call creates the
 * instance, which loads the table for the default locale's language and registers a locale-change
 * receiver on the application context. On each locale change the receiver reloads the table and
 * then sends "language_changed", so listeners that call getString again get the new texts. load
 * always replaces the whole map, and getString reads whichever map is current.
 */
package com.talsaria.localization;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.event.EventCenter;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Texts by string id for the device language, read from assets/localization/&lt;language&gt;.json
 * ({"id": "text", ...}); an id the table lacks gives the caller's default text. When the device
 * language changes the table is read again and "language_changed" is sent.
 */
public final class LocalizedStrings {
    /**
     * Created lazily under the class lock in getInstance and never reset, so the receiver
     * registered by the constructor lasts as long as the process.
     */
    private static LocalizedStrings instance;

    /**
     * volatile so a reload is seen by other threads. load fills a fresh map and swaps the
     * reference in one assignment, so readers never see a half-filled table.
     */
    private volatile Map<String, String> strings = new HashMap<>();

    public static synchronized LocalizedStrings getInstance() {
        if (instance == null) {
            instance = new LocalizedStrings();
        }
        return instance;
    }

    /**
     * Needs AppContext to hold a context already, because both loading and registration use it.
     */
    private LocalizedStrings() {
        load();
        AppContext.getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The reload runs before the event, so listeners that react to it read the new
                // language.
                load();
                EventCenter.sendEvent("language_changed");
            }
        }, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    private void load() {
        Map<String, String> table = new HashMap<>();
        // The file name uses the language code alone, so every Chinese region reads
        // localization/zh.json.
        try (InputStream is = AppContext.getContext().getAssets().open("localization/" + getLocale().getLanguage() + ".json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                table.put(key, json.optString(key));
            }
        } catch (Exception e) {
            // No table for this language: every text falls back to the caller's default.
        }
        // Assigned even when reading failed, so a failed load replaces the previous language's
        // table instead of keeping it.
        strings = table;
    }

    public String getString(String id, String defaultText) {
        String text = strings.get(id);
        return text != null ? text : defaultText;
    }

    public Locale getLocale() {
        return Locale.getDefault();
    }

    public boolean isChinese() {
        return "zh".equals(getLocale().getLanguage());
    }
}
