/*
 * Turns a JSON stream into plain Java collections. getFormat picks the format from the URL's path,
 * and parse reads the whole stream as UTF-8 text. toMap and toValue then replace JSONObjects with
 * HashMaps and JSONArrays with ArrayLists, at every depth. Other values stay as org.json gave
 * them, and a JSON null stays JSONObject.NULL.
 */
package com.tormerio.commons.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads a downloaded configuration file into nested maps and lists.
 */
public final class ConfigParser {

    public enum Format {
        JSON
    }

    private ConfigParser() {
    }

    /**
     * The format named by the file's extension; null for a file of no known format.
     */
    public static Format getFormat(String url) {
        // Drops any query or fragment first: "a/b.JSON?v=2" becomes "a/b.JSON", which ends with
        // .json once lower-cased.
        String path = url.split("[?#]")[0];
        return path.toLowerCase().endsWith(".json") ? Format.JSON : null;
    }

    /**
     * @return the file's top-level map, or null when the file is not of the format or unreadable.
     */
    public static Map<String, Object> parse(InputStream is, Format format) {
        // A null format also gives null here.
        if (format != Format.JSON) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return toMap(new JSONObject(out.toString("UTF-8")));
        } catch (Exception e) {
            Logger.error("ConfigParser", e.toString());
            return null;
        }
    }

    private static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(json.opt(key)));
        }
        return map;
    }

    private static Object toValue(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // Each array item is converted recursively, so maps inside lists become HashMaps
                // too.
                list.add(toValue(array.opt(i)));
            }
            return list;
        }
        return value;
    }
}
