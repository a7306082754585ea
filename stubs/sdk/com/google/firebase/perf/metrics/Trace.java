// Stand-in for Firebase Performance's Trace (Google's Maven only, not reachable here): records
// its attributes and its start and stop times; reports nothing.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public class Trace {
    public final String name;
    public final Map<String, String> attributes = new HashMap<>();
    public long startTime = -1;
    public long stopTime = -1;

    public Trace(String name) {
        this.name = name;
    }

    /**
     * Keeps every attribute here; Firebase drops attributes beyond its per-trace limit or with
     * invalid names.
     */
    public void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void stop() {
        stopTime = SystemClock.elapsedRealtime();
    }
}
