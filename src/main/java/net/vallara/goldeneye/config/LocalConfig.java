/*
 * Loads a saved copy of a config from the app's files directory as NAME.json. It records the
 * file's own "version" entry, which ConfigLoader compares against the wanted version. load()
 * returns null in every case where the file cannot be used.
 */
package net.vallara.goldeneye.config;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;

/**
 * A config saved in the app's files as NAME.json, which stands in for the shipped one while its
 * "version" matches.
 */
public final class LocalConfig {
    public final String version;
    public final Map<String, ?> values;

    private LocalConfig(String version, Map<String, ?> values) {
        this.version = version;
        this.values = values;
    }

    /** Null when there is no readable local config of that name. */
    public static LocalConfig load(Context context, String name) {
        // The file path is the app's files directory plus the config's name and ".json".
        File file = new File(context.getFilesDir(), name + ".json");
        if (!file.exists()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            Map<String, ?> values = new Gson().fromJson(reader, Map.class);
            // Gson turns a JSON number into a Double, so {"version": 3} is recorded as "3.0". A
            // missing version is recorded as an empty string.
            Object version = values == null ? null : values.get("version");
            return values == null ? null : new LocalConfig(version == null ? "" : String.valueOf(version), values);
        } catch (Exception e) {
            // A read or parse error counts the same as a missing file.
            return null;
        }
    }
}
