/*
 * Reads the retention banner's settings from the app config, one key of the Application.Retention
 * section per getter, each read fresh on every call with an empty string as the default.
 */
package com.norsalix.game.colorfy.model;

import android.text.TextUtils;

import com.tormerio.commons.config.ConfigReader;

/**
 * The retention banner at the top of the home list, from the app config (Application.Retention):
 * shown when it names a link.
 */
public final class RetentionConfig {
    public static final class Topic {
        public static final String BANNER = "retention_banner_show";

        private Topic() {
        }
    }

    private RetentionConfig() {
    }

    public static boolean isEnabled() {
        // TextUtils.isEmpty treats null and "" alike, so a missing or empty link_url turns the
        // banner off whatever title and image are set.
        return !TextUtils.isEmpty(getLinkUrl());
    }

    public static String getTitle() {
        return get("title");
    }

    public static String getDescription() {
        return get("description");
    }

    public static String getImageUrl() {
        return get("image_url");
    }

    public static String getLinkUrl() {
        return get("link_url");
    }

    public static String getLinkExtra() {
        return get("link_extra");
    }

    private static String get(String key) {
        return ConfigReader.getString("", new String[]{"Application", "Retention", key});
    }
}
