/*
 * Strings and ints go into one HashMap, so a later put under the same key replaces the earlier
 * value, whatever its type.
 */
package com.tormerio.commons.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Payload that goes with an event on the EventCenter bus: named values, read back by name.
 */
public class Event {
    private final Map<String, Object> values = new HashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    /**
     * Gives 0 when no int is stored under the key.
     */
    public int getInt(String key) {
        Object value = values.get(key);
        // A string stored under the key also gives 0, e.g. put("n", "5") followed by getInt("n")
        // returns 0.
        return value instanceof Integer ? (Integer) value : 0;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
