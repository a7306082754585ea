/*
 * Exposes one static, process-wide map of configuration values.
 */
package net.vallara.ads.loader;

import java.util.Map;

public final class AdConfig {
    public static Map<String, ?> values;
}
