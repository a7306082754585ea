/*
 * getInstance reloads the shared instance's title prefix and webhook from AdsConfig on every call,
 * with the empty string when a value is missing. The test mode is read lazily, once, into a
 * volatile static. isFlagEnabled compares a flag with it, and Manager.canDisplay uses that check
 * to say no while all_fake or all_no_fill is set.
 */
package net.vallara;

import android.text.TextUtils;

import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.SystemUtils;
import net.vallara.ads.placement.AdType;

/**
 * SDK-level settings: the debug test mode of debuggable builds (system property
 * debug.goldeneye.testmode: all_fake, fake_when_no_fill or all_no_fill) and the alert webhook
 * from the ad config's "app" section.
 */
public final class AppConfig {
    private static final AppConfig instance = new AppConfig();
    private static volatile String testMode;

    public String titlePrefix;
    public String slackWebhookUrl;

    public static AppConfig getInstance() {
        instance.titlePrefix = AdsConfig.getString("", "app", "slackTitlePrefix");
        instance.slackWebhookUrl = AdsConfig.getString("", "app", "slackWebhookUrl");
        return instance;
    }

    /** Reads the test mode once. */
    public static void init() {
        if (testMode == null) {
            // Builds that are not debuggable store the empty string, which no flag matches, so
            // there the test mode is always off.
            testMode = Logger.isDebuggable() ? SystemUtils.getSystemProperty("debug.goldeneye.testmode", "") : "";
        }
    }

    public static boolean isFlagEnabled(String flag) {
        init();
        // An empty or null flag never matches, even when testMode itself is empty.
        return !TextUtils.isEmpty(flag) && flag.equals(testMode);
    }

    public static final class Manager {
        private static final Manager instance = new Manager();

        public static Manager getInstance() {
            return instance;
        }

        /** No preloading while the test mode fakes or refuses every ad. */
        public boolean canDisplay(AdType type, int level, String placement) {
            // type, level and placement are not used. With test mode fake_when_no_fill, for
            // example, this returns true.
            return !isFlagEnabled("all_fake") && !isFlagEnabled("all_no_fill");
        }
    }
}
