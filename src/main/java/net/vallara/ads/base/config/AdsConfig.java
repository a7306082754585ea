package net.vallara.ads.base.config;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.R;
import net.vallara.ads.base.analytics.TridentLogManager;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.SdkInfo;
import net.vallara.goldeneye.config.ConfigChangeListener;
import net.vallara.goldeneye.config.ConfigLoader;
import net.vallara.goldeneye.config.ConfigProvider;
import net.vallara.goldeneye.config.LocalConfig;

/**
 * Static access to app config; each getter returns its fallback while no provider is set.
 */
public final class AdsConfig {

    private static final ArrayList<ConfigChangeListener> listeners = new ArrayList<>();

    private static volatile ConfigProvider provider = null;
    private static Map<String, ?> defaultValues = new HashMap<>();
    private static Map<String, ?> remoteValues = new HashMap<>();
    private static Map<String, ?> stringValues = new HashMap<>();

    private static int segmentId = 0;

    /**
     * Gets an integer value from app config.
     *
     * @param defaultValue The default value.
     * @param paths        The paths of the value
     * @return The integer value if available, or defaultValue if not.
     */
    public static int getInt(int defaultValue, String... paths) {
        // Copies the volatile field once, so a concurrent setProvider(null) cannot null it between
        // check and use.
        ConfigProvider provider = AdsConfig.provider;
        if (provider == null) {
            return defaultValue;
        }
        return provider.getInt(defaultValue, paths);
    }

    public static float getFloat(String... paths) {
        ConfigProvider provider = AdsConfig.provider;
        if (provider == null) {
            // With no provider the result is 0.1, the same rate TridentLogManager falls back to.
            return 0.1f;
        }
        return provider.getFloat(paths);
    }

    /**
     * Gets a boolean value from app config.
     *
     * @param defaultValue The default value.
     * @param paths        The paths of the value.
     * @return The boolean value if available, or defaultValue if not.
     */
    public static boolean getBoolean(boolean defaultValue, String... paths) {
        ConfigProvider provider = AdsConfig.provider;
        if (provider == null) {
            return defaultValue;
        }
        return provider.getBoolean(defaultValue, paths);
    }

    /**
     * Returns null for an unknown key, and "" only when the lookup throws.
     */
    public static String getCachedString(String value) {
        try {
            return (String) stringValues.get(value);
        } catch (Throwable ex) {
            try {
                // The reporting call is itself guarded, so reporting can never throw from here.
                CrashlyticsCore.getInstance().logException(ex);
            } catch (Throwable ie) {
            }
        }
        return "";
    }

    /**
     * Gets a string value from app config.
     *
     * @param defaultValue The default value.
     * @param paths        The paths of the value.
     * @return The string value if available, or defaultValue if not.
     */
    public static String getString(String defaultValue, String... paths) {
        ConfigProvider provider = AdsConfig.provider;
        if (provider == null) {
            return defaultValue;
        }
        // The provider's string is trimmed, but the default returned without a provider is not.
        return provider.getString(defaultValue, paths).trim();
    }

    public static Map<String, ?> getMap(String... paths) {
        ConfigProvider provider = AdsConfig.provider;
        if (provider == null) {
            // A fresh empty map each call, so callers never share it.
            return new HashMap<>();
        }
        return provider.getMap(paths);
    }

    /**
     * Refreshes app config.
     */
    public static void refresh() {
        ConfigProvider provider = AdsConfig.provider;
        if (provider == null) {
            return;
        }
        provider.refresh();
    }

    /**
     * Sets a value in app config.
     *
     * @param key   Key of the property.
     * @param value Value to be set
     */
    public static void setValue(String key, Object value) {
        ConfigProvider provider = AdsConfig.provider;
        if (provider == null) {
            return;
        }
        provider.setValue(key, value);
    }

    /**
     * Sets the default values.
     *
     * @param defaultValues Default values.
     */
    public static void setDefaultValues(Map<String, ?> defaultValues) {
        // A null argument is ignored and the previous map stays.
        if (defaultValues != null) {
            AdsConfig.defaultValues = defaultValues;
        }
    }

    /**
     * Adds a listener which will be called every time the app config changes.
     *
     * @param listener The listener to be added.
     */
    public static void addListener(ConfigChangeListener listener) {
        synchronized (listeners) {
            // Duplicates are rejected, so a listener is called at most once per change.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Sets the data provider for app config
     *
     * @param provider Data provider for app config.
     */
    public static void setProvider(ConfigProvider provider) {
        // Passing null only clears the provider; no listener is notified.
        AdsConfig.provider = provider;
        if (provider != null) {
            // Runs once immediately so listeners see the new provider's values before any later
            // change.
            onConfigChanged();
            // Each non-null call registers another forwarding listener on that provider.
            provider.addListener(new ConfigChangeListener() {
                @Override
                public void onConfigChanged() {
                    AdsConfig.onConfigChanged();
                }
            });
        }
    }

    public static Map<String, ?> getDefaultValues() {
        return defaultValues;
    }

    public static void setRemoteValues(Map<String, ?> remoteValues) {
        if (remoteValues != null) {
            AdsConfig.remoteValues = remoteValues;
        }
    }


    public static Map<String, ?> getRemoteValues() {
        return remoteValues;
    }

    public static String getAcbadsValue() {
        return getCachedString("acbads");
    }

    public static void removeListener(ConfigChangeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public static void initSplash() {
        LocalConfig assetsConfig = LocalConfig.load(AppContext.getContext(), "splash");
        setRemoteValues(ConfigLoader.load(AppContext.getContext(), "splash", R.raw.splash, SdkInfo.version + "", assetsConfig));
    }

    public static void setStringValues(Map<String, ?> maps) {
        if (maps != null) {
            AdsConfig.stringValues = maps;
        }
    }

    private static void onConfigChanged() {
        // 9999 is used when the config has no segmentId.
        int segmentId = AdsConfig.provider.getInt(9999, "segmentId");
        // The segment id is forwarded only when it changes.
        if (AdsConfig.segmentId != segmentId) {
            AdsConfig.segmentId = segmentId;
            TridentLogManager.InstanceHolder.getInstance().setSegmentId(String.valueOf(segmentId));
        }
        List<ConfigChangeListener> listenerSnapshot;
        synchronized (listeners) {
            // Listeners are called on a snapshot, so they may add or remove listeners without a
            // ConcurrentModificationException.
            listenerSnapshot = new ArrayList<>(listeners);
        }
        for (ConfigChangeListener listener : listenerSnapshot) {
            listener.onConfigChanged();
        }
    }
}
