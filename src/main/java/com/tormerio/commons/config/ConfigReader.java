/*
 * Loads the asset file lazily, once, into a static JSONObject. Each typed getter reads it through
 * getValue and then applies its own type check, so a value of the wrong type gives the default. A
 * failed load is logged and an empty object is cached, so later reads give defaults and the file
 * is not read again. getDeviceRandomNumber keeps its draw in the default Preferences.
 */
package com.tormerio.commons.config;

import android.content.Context;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.Preferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Reads the application's configuration, the nested maps of assets/app_config.json, by key path,
 * e.g. {"libCommons", "AppUpgrade", "UpgradeSwitch"}. A path that is empty, missing or holds a
 * value of another type gives the caller's default.
 */
public final class ConfigReader {
    static final String CONFIG_FILE = "app_config.json";

    private static JSONObject config;

    private ConfigReader() {
    }

    /**
     * Synchronized so that concurrent first reads load the file only once. If AppContext has no
     * context yet, the exception inside load is caught and the empty object is cached for good.
     */
    private static synchronized JSONObject getConfig() {
        if (config == null) {
            config = load(AppContext.getContext());
        }
        return config;
    }

    private static JSONObject load(Context context) {
        try (InputStream is = context.getAssets().open(CONFIG_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The whole file is decoded as UTF-8 before parsing. A file whose top level is not a
            // JSON object throws and is caught below.
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            Logger.error("ConfigReader", "config not readable: " + e);
            return new JSONObject();
        }
    }

    private static Object getValue(String... path) {
        if (path == null || path.length == 0) {
            return null;
        }
        Object node = getConfig();
        for (String key : path) {
            // Stops as soon as a value on the way is not an object. For example, path {"a","b"} on
            // {"a": 5} gives null and throws nothing.
            if (!(node instanceof JSONObject)) {
                return null;
            }
            node = ((JSONObject) node).opt(key);
        }
        return node;
    }

    /**
     * @return the string at the path, or "" when there is none.
     */
    public static String getString(String... path) {
        return getString("", path);
    }

    /**
     * The path is an array so the default can come first. A number stored at the path is not
     * turned into text; it gives defValue.
     */
    public static String getString(String defValue, String[] path) {
        Object value = getValue(path);
        return value instanceof String ? (String) value : defValue;
    }

    public static int getInt(int defValue, String... path) {
        Object value = getValue(path);
        // Any JSON number counts, e.g. 2.9 gives 2 by truncation. A quoted "3" is a string and
        // gives defValue.
        return value instanceof Number ? ((Number) value).intValue() : defValue;
    }

    public static float getFloat(float defValue, String... path) {
        Object value = getValue(path);
        return value instanceof Number ? ((Number) value).floatValue() : defValue;
    }

    public static boolean getBoolean(boolean defValue, String... path) {
        Object value = getValue(path);
        // Only a JSON boolean is accepted; the string "true" gives defValue.
        return value instanceof Boolean ? (Boolean) value : defValue;
    }

    /**
     * @return the items of the list at the path; an empty list when there is none.
     */
    public static List<Object> getList(String... path) {
        List<Object> list = new ArrayList<>();
        Object value = getValue(path);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                // Items are copied as stored, so nested values stay JSONObject or JSONArray and a
                // JSON null stays JSONObject.NULL.
                list.add(array.opt(i));
            }
        }
        return list;
    }

    /**
     * A number from 0 to 99 drawn once per installation, for rolling a feature out to a
     * configured percentage of devices.
     */
    public static synchronized int getDeviceRandomNumber() {
        Preferences preferences = Preferences.getDefault();
        // -1 means nothing has been drawn yet, because stored draws are always 0 to 99.
        // Synchronized, so two first calls cannot store different numbers.
        int number = preferences.getInt("hs.commons.config.DEVICE_RANDOM_NUMBER", -1);
        if (number < 0) {
            number = new Random().nextInt(100);
            preferences.putInt("hs.commons.config.DEVICE_RANDOM_NUMBER", number);
        }
        return number;
    }
}
