/*
 * Reshapes JSON in three ways: it flattens nested objects into a map keyed by slash-separated
 * paths, merges one object into another, and reads the version number from the picture root's
 * index.json. The version read works by flattening that file and looking up the "Data" key.
 */
package com.talsaria.util;

import android.text.TextUtils;

import com.norsalix.game.colorfy.model.picture.PictureFiles;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {
    /**
     * Returns the "Data" value of index.json as an int, or 0 when the file is missing, empty,
     * unparsable or has no such value.
     */
    public static int readIndexVersion() {
        // readFileText may give null or an empty string; TextUtils.isEmpty covers both.
        final String content = FileUtils.readFileText(PictureFiles.getRootDir() + "index.json");
        if (!TextUtils.isEmpty(content)) {
            try {
                // A leaf is stored under the path of the object that holds it, so "Data" is filled
                // by a leaf inside a top-level "Data" object. For example, {"Data": {"version":
                // 7}} yields 7.
                final Map<String, String> map = flattenJson(new JSONObject(content));
                final String ver = map.get("Data");
                // Integer.valueOf throws for a missing (null) or non-numeric value, and the catch
                // turns that into 0.
                return Integer.valueOf(ver);
            } catch (final Exception e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Flattens nested objects into "a/b/c" keys mapped to the string form of each leaf value.
     */
    public static Map<String, String> flattenJson(final JSONObject json) throws JSONException {

        final Map<String, String> resultMap = new HashMap<>();

        if (json != JSONObject.NULL) {
            flattenObject(json, resultMap, "");
        }

        return resultMap;
    }

    /**
     * Copies every key of json2 into json1, overwriting keys that already exist, and returns
     * json1.
     */
    public static JSONObject mergeJson(final JSONObject json1, final JSONObject json2) {
        // json1 is changed in place and returned; json2 is only read.
        final Iterator<?> keys2 = json2.keys();

        while (keys2.hasNext()) {
            final String key = (String) keys2.next();
            try {
                // A key that fails to copy is logged and skipped, and the remaining keys still
                // copy.
                json1.put(key, json2.get(key));
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }

        return json1;
    }

    /**
     * Array elements share the array's path, so objects inside an array overwrite each other's
     * matching keys; scalar elements are dropped.
     */
    private static void flattenArray(final JSONArray array, final Map<String, String> resultMap, final String currentPath) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            final Object value = array.get(i);
            if (value instanceof JSONArray) {
                flattenArray((JSONArray) value, resultMap, currentPath);
            } else if (value instanceof JSONObject) {
                flattenObject((JSONObject) value, resultMap, currentPath);
            }
        }
    }

    /**
     * When two leaves end up with the same key, the one read later wins.
     */
    private static void flattenObject(final JSONObject json, final Map<String, String> resultMap, final String currentPath) throws JSONException {
        final Iterator<?> keys = json.keys();

        while (keys.hasNext()) {
            final String key = (String) keys.next();
            // A leaf's own name is not part of its key. In {"a":{"b":{"c":1}}} the leaf 1 is
            // stored as "a/b", so sibling leaves in one object share a key.
            final Object value = json.get(key);
            if (value instanceof JSONArray) {
                // Each nested container adds '/' and its key to the path. The leaf in
                // {"a":{"b":{"c":1}}} is reached with path "/a/b".
                flattenArray((JSONArray) value, resultMap, currentPath + '/' + key);
            } else if (value instanceof JSONObject) {
                flattenObject((JSONObject) value, resultMap, currentPath + '/' + key);
            } else {
                // substring(1) removes the leading '/'; a leaf at the top level has an empty path
                // and throws StringIndexOutOfBoundsException.
                resultMap.put(currentPath.substring(1, currentPath.length()), String.valueOf(value));
            }
        }
    }
}
