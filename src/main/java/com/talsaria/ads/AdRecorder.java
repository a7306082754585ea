/*
 * Logs each ad moment as one repeated "ad_record" event carrying the category's enum name and the
 * given name. record is static, so the singleton instance holds no state.
 */
package com.talsaria.ads;

import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.base.analytics.AdChanceLogger;

/**
 * Records the app's ad moments by category as ad events.
 */
public final class AdRecorder {
    public enum Category {
        Interstitial, Reward, Banner
    }

    private static final AdRecorder instance = new AdRecorder();

    public static AdRecorder getInstance() {
        return instance;
    }

    public static void record(Category category, String name) {
        Map<String, String> params = new HashMap<>();
        params.put("category", category.name());
        params.put("name", name);
        AdChanceLogger.logAdEventRepeated("ad_record", params, 1);
    }
}
