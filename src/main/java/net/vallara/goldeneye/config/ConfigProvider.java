/*
 * Holds an ad config's values in memory and answers typed lookups along key paths through
 * JsonUtils. The constructor loads the values once, and refresh() loads them again through
 * ConfigLoader and LocalConfig. refresh() lays values set with setValue on top, and only when the
 * result differs does it swap the map and call the listeners. The values map is replaced whole and
 * is never changed after it is published, so a reader sees either the old map or the new one.
 */
package net.vallara.goldeneye.config;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.common.util.JsonUtils;

/**
 * The ad config: the shipped raw resource NAME, or the local NAME.json of the same version.
 * refresh() reads it again and tells the listeners when it changed.
 */
public class ConfigProvider {
    private final Context context;
    private final String name;
    private final int rawRes;
    private final String version;
    private final List<ConfigChangeListener> listeners = new ArrayList<>();
    /**
     * Volatile so that a map swapped in on one thread is visible to lookups on others.
     */
    private volatile Map<String, Object> values;

    public ConfigProvider(Context context, String name, int rawRes, String version) {
        // The application context is kept rather than the caller's, so the provider does not hold
        // on to an Activity.
        this.context = context.getApplicationContext();
        this.name = name;
        this.rawRes = rawRes;
        this.version = version;
        this.values = read();
    }

    private Map<String, Object> read() {
        // The loaded values are copied into a new HashMap, so the putAll in refresh never writes
        // into the loader's or the local config's map.
        return new HashMap<String, Object>(ConfigLoader.load(context, name, rawRes, version, LocalConfig.load(context, name)));
    }

    public int getInt(int defaultValue, String... paths) {
        return JsonUtils.getInt(values, defaultValue, paths);
    }

    /** -1 when there is no such number. */
    public float getFloat(String... paths) {
        // Unlike the other getters there is no caller default, so a missing number or path returns
        // -1.
        return JsonUtils.getFloat(values, -1f, paths);
    }

    public boolean getBoolean(boolean defaultValue, String... paths) {
        return JsonUtils.getBoolean(values, defaultValue, paths);
    }

    public String getString(String defaultValue, String... paths) {
        return JsonUtils.getStringOrDefault(values, defaultValue, paths);
    }

    /** An empty map when there is no such map. */
    public Map<String, ?> getMap(String... paths) {
        Map<String, ?> map = JsonUtils.getMap(values, paths);
        // Callers always get a map and need no null check.
        return map == null ? new HashMap<String, Object>() : map;
    }

    public void refresh() {
        Map<String, Object> fresh = read();
        // The extra values are applied after reading, so for example setValue("a", 1) still holds
        // after a refresh whose file has no "a".
        fresh.putAll(extraValues);
        // Equal maps mean nothing changed, so the listeners are not called and the map is not
        // swapped.
        if (!fresh.equals(values)) {
            values = fresh;
            notifyListeners();
        }
    }

    private final Map<String, Object> extraValues = new HashMap<>();

    /** A value set here stays over refreshes. */
    public void setValue(String key, Object value) {
        extraValues.put(key, value);
        // The current map is copied and then swapped instead of edited in place, so readers never
        // see a map change under them. This path does not notify the listeners.
        Map<String, Object> changed = new HashMap<>(values);
        changed.put(key, value);
        values = changed;
    }

    public void addListener(ConfigChangeListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    private void notifyListeners() {
        List<ConfigChangeListener> snapshot;
        // The listeners are copied under the lock and called outside it, so a listener can add
        // listeners without a concurrent modification.
        synchronized (listeners) {
            snapshot = new ArrayList<>(listeners);
        }
        for (ConfigChangeListener listener : snapshot) {
            listener.onConfigChanged();
        }
    }
}
