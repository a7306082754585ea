/*
 * Pairs a string key and value with the wall-clock milliseconds at construction.
 */
package net.vallara.ads.base.analytics;

public final class TimedEntry {

    public String key;

    String value;

    public long timestamp;

    TimedEntry(String k, String v) {
        this.key = k;
        this.value = v;
        this.timestamp = System.currentTimeMillis();
    }

}
