/*
 * Wraps a public Bundle and forwards int and string puts and int gets to it. getInt returns 0 for
 * a key that was never put.
 */
package net.vallara.common.utils;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;

import java.util.Map;

public class BundleWrapper {
    public final Bundle bundle = new Bundle();
    private final Map<String, Object> extras = new ArrayMap<String, Object>();

    public final int getInt(String key) {
        return bundle.getInt(key);
    }

    public final void putInt(String key, int value) {
        bundle.putInt(key, value);
    }

    public final void putString(String key, String value) {
        bundle.putString(key, value);
    }
}
