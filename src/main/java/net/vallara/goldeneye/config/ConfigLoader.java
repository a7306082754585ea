/*
 * Chooses where a config's values come from. The caller's LocalConfig wins when its version string
 * equals the wanted one, and otherwise the raw resource is parsed with Gson. Every failure path
 * ends in an empty map, so callers never get null.
 */
package net.vallara.goldeneye.config;

import android.content.Context;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.common.util.Logger;

/**
 * Reads a JSON config: the local one when it is of this version, otherwise the shipped raw
 * resource.
 */
public final class ConfigLoader {

    public static Map<String, ?> load(Context context, String name, int rawRes, String version, LocalConfig local) {
        // The versions must be exactly equal strings, so "3" and "3.0" do not match.
        if (local != null && version.equals(local.version)) {
            return local.values;
        }
        try (Reader reader = new InputStreamReader(context.getResources().openRawResource(rawRes), "UTF-8")) {
            // Gson parses an untyped Map with numbers as Double and nested objects as maps. An
            // empty resource parses to null, which is turned into an empty map.
            Map<String, ?> values = new Gson().fromJson(reader, Map.class);
            return values == null ? new HashMap<String, Object>() : values;
        } catch (Exception e) {
            Logger.error("ConfigLoader", "config " + name + " unreadable: " + e);
            return new HashMap<>();
        }
    }
}
