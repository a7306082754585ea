/*
 * Each getter reads one key under libCommons/IpLocale through ConfigReader on every call, so
 * nothing is cached here. The fallback is false or the empty string.
 */
package com.tormerio.commons.util;

import com.tormerio.commons.config.ConfigReader;

/**
 * The IP-locale lookup settings, from the configuration's libCommons/IpLocale map
 * (Enabled, ServerUrl, SignatureKey); the lookup is off when they are absent.
 */
public final class AppConfig {

    private AppConfig() {
    }

    public static boolean isIpLocaleEnabled() {
        // Only a JSON boolean turns it on; a string "true" counts as off.
        return ConfigReader.getBoolean(false, "libCommons", "IpLocale", "Enabled");
    }

    public static String getIpLocaleServerUrl() {
        return ConfigReader.getString("libCommons", "IpLocale", "ServerUrl");
    }

    public static String getIpLocaleSignatureKey() {
        return ConfigReader.getString("libCommons", "IpLocale", "SignatureKey");
    }
}
