/*
 * Holds the policy map by reference; no copy is made.
 */
package net.vallara.ads.base;

import java.util.Map;

/**
 * The "policy" section of a placement's vendor config, kept as given.
 */
public final class AdPolicy {
    public final Map<String, ?> values;

    public AdPolicy(Map<String, ?> values) {
        this.values = values;
    }
}
