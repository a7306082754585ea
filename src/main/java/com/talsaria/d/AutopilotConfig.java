/*
 * Reads experiment members through the shared AutopilotManager and converts them with Gson. Only
 * an absent member yields the caller's default.
 */
package com.talsaria.d;

import com.google.gson.JsonElement;

import net.vallara.autopilot.StringResolver;
import net.vallara.autopilot.core.AutopilotManager;

/**
 * The app's experiment settings: a member of an autopilot topic, or the caller's default when the
 * topic or the member is absent.
 */
public final class AutopilotConfig {
    /** How long a value stays fixed for a user; the engine keeps each for the user's lifetime. */
    public enum Scope {
        LifeTime
    }

    private static final AutopilotConfig instance = new AutopilotConfig();

    public static AutopilotConfig getInstance() {
        return instance;
    }

    public String getString(String topicId, String key, String defaultValue, Scope scope) {
        JsonElement value = AutopilotManager.Holder.INSTANCE.getValue(topicId, key);
        // A member that is present but cannot be converted, such as an object asked for as a
        // string, makes Gson throw rather than return the default.
        return value == null ? defaultValue : value.getAsString();
    }

    public double getDouble(String topicId, String key, double defaultValue, Scope scope) {
        JsonElement value = AutopilotManager.Holder.INSTANCE.getValue(topicId, key);
        // A string member is parsed as a number, so text such as "abc" throws
        // NumberFormatException.
        return value == null ? defaultValue : value.getAsDouble();
    }

    public boolean getBoolean(String topicId, String key, boolean defaultValue, Scope scope) {
        JsonElement value = AutopilotManager.Holder.INSTANCE.getValue(topicId, key);
        // A string member counts as true only when it reads "true", ignoring case.
        return value == null ? defaultValue : value.getAsBoolean();
    }

    /** Resolves within an object-valued member, e.g. a text by language. */
    public static StringResolver getStringResolver(String topicId, String key) {
        return AutopilotManager.Holder.INSTANCE.getMembers(topicId, key);
    }
}
