/*
 * Serves app settings through static getters that read AutopilotConfig remote topics and local
 * shared preferences. Most getters look up a topic and key from RemoteConfigKeys in lifetime
 * scope, with a built-in default, and cast numbers to the type needed. The sandbox mode prefers
 * choices stored locally. The recommendation test group is decided once, stored in preferences and
 * cached in a static field, so later calls and later launches get the same answer.
 */
package com.norsalix.game.colorfy.config;

import com.talsaria.d.AutopilotConfig;
import com.talsaria.util.SpUtils;
import net.vallara.common.utils.AppLaunchTracker;
import com.norsalix.game.colorfy.stats.EventLogger;
import com.norsalix.game.colorfy.util.ScreenUtils;

import net.vallara.autopilot.AutopilotData;
import net.vallara.autopilot.StringResolver;

/**
 * Collection of {@link AutopilotConfig} configuration.
 */
public final class RemoteConfig {

    private static String sandBoxEnableKey = "sand_box_enable";
    /**
     * Cached group name; null until isRecommendTestGroup first runs in this process.
     */
    private static String recommendTestGroup;
    private static String defaultGroup = "default";

    /**
     * Precedence: a stored boolean maps true to DOUBLE_CLICK and false to NO_SAND_BOX. Without it,
     * a stored mode name is used. With neither key present the result is SINGLE_CLICK.
     */
    public static SandBoxMode getSandBoxMode() {
        if (SpUtils.contains(sandBoxEnableKey)) {
            boolean enabled = SpUtils.getBoolean(sandBoxEnableKey);
            return enabled ? SandBoxMode.DOUBLE_CLICK : SandBoxMode.NO_SAND_BOX;
        }
        if (SpUtils.contains("sand_box_click_mode")) {
            // The stored text must be a constant name such as "DOUBLE_CLICK", not a label such as
            // "double click", because valueOf throws IllegalArgumentException for any other
            // string.
            return SandBoxMode.valueOf(SpUtils.getString("sand_box_click_mode", SandBoxMode.NO_SAND_BOX.toString()));
        }
        ScreenUtils.prepare();
        return SandBoxMode.SINGLE_CLICK;
    }

    /**
     * if sand box enabled
     */
    public static boolean isSandBoxEnabled() {
        return getSandBoxMode() != SandBoxMode.NO_SAND_BOX;
    }

    public static boolean isDoubleClickMode() {
        return getSandBoxMode() == SandBoxMode.DOUBLE_CLICK;
    }

    /**
     * Returns false after the ScreenUtils.prepare call.
     */
    public static boolean isTrackingOff() {
        ScreenUtils.prepare();
        return false;
    }

    public enum SandBoxMode {
        NO_SAND_BOX("no sandbox"),
        SINGLE_CLICK("single click"),
        DOUBLE_CLICK("double click");
        String label;

        SandBoxMode(String label) {
            this.label = label;
        }
    }

    public static boolean isAlwaysOn() {
        return true;
    }

    /**
     * Returns true when the assigned group is anything other than "default". The lookup order is
     * the static cache, then the stored preference, then a fresh decision; a stored empty value
     * counts as unassigned.
     */
    public static boolean isRecommendTestGroup() {
        String group = defaultGroup;
        if (recommendTestGroup == null) {
            String previous = SpUtils.getString("recommend_test_key", "");
            if (!previous.equals("")) {
                recommendTestGroup = previous;
            } else {
                // If the current version code differs from the one at first launch, the user gets
                // the default group without the remote value being read. Only installs still on
                // their first version take the group from the remote file_name setting.
                boolean versionChanged = AppLaunchTracker.getCurrentLaunchInfo().appVersionCode != AppLaunchTracker.getFirstLaunchInfo().appVersionCode;
                String current = versionChanged ? defaultGroup : AutopilotConfig.getInstance().getString(RemoteConfigKeys.recommendTopic, RemoteConfigKeys.fileNameKey, defaultGroup, AutopilotConfig.Scope.LifeTime);
                recommendTestGroup = current;
                // Persisting the decision keeps the group fixed on later launches, even if the
                // remote value or the version code changes afterwards.
                SpUtils.putString("recommend_test_key", recommendTestGroup);
                EventLogger.logException(AutopilotData.get());
            }
        }
        return !group.equals(recommendTestGroup);
    }

    public static double getBombRadius() {
        // The topic is written inline rather than taken from RemoteConfigKeys; the radius defaults
        // to 7.0.
        return AutopilotConfig.getInstance().getDouble("topic-74atgcgnl", "bomb_radius_test", 7.0, AutopilotConfig.Scope.LifeTime);
    }

    public static long getLoginTime() {
        // The remote number is cast to long, which drops any fraction; the default is 120.
        return (long) AutopilotConfig.getInstance().getDouble(RemoteConfigKeys.loginTopic, RemoteConfigKeys.loginTimeKey, 120.0, AutopilotConfig.Scope.LifeTime);
    }

    public static int getLoginCount() {
        // The cast to int truncates, e.g. 4.9 becomes 4; the default is 4.
        return (int) AutopilotConfig.getInstance().getDouble(RemoteConfigKeys.loginTopic, RemoteConfigKeys.loginNumKey, 4.0, AutopilotConfig.Scope.LifeTime);

    }

    /**
     * alert strategy
     */
    public static AlertType getAlertType() {
        String alertStrategy = RemoteConfigKeys.alertStrategyKey;
        String gid = RemoteConfigKeys.loginTopic;
        String value = AutopilotConfig.getInstance().getString(gid, alertStrategy, "no_alert", AutopilotConfig.Scope.LifeTime);
        char c = 65535;
        // The hashCode switch only preselects a candidate, and each case confirms with equals; a
        // failed check falls through to the next case and then to default. Net result: "alert_0"
        // gives OVER, "alert_1" gives SCROLL, and "no_alert" or any other value gives NO.
        // ALL_PIC_LOCKED is therefore never returned here.
        switch (value.hashCode()) {
            case -917721587:
                if (value.equals("alert_0")) {
                    c = 1;
                    break;
                }
            case -917721586:
                if (value.equals("alert_1")) {
                    c = 2;
                    break;
                }
            default:
                if (value.equals("no_alert")) {
                    c = 0;
                    break;
                }
        }
        switch (c) {
            case 0:
                return AlertType.NO;
            case 1:
                return AlertType.OVER;
            case 2:
                return AlertType.SCROLL;
            default:
                return AlertType.NO;
        }
    }

    public static int getLoginMax() {
        // Defaults to 0 when the remote value is absent; any fraction is truncated by the int
        // cast.
        return (int) AutopilotConfig.getInstance().getDouble(RemoteConfigKeys.loginTopic, RemoteConfigKeys.loginMaxKey, 0.0, AutopilotConfig.Scope.LifeTime);
    }

    public static String getLevelConfigFile() {
        String casePath = RemoteConfigKeys.loginTopic;
        String csvPath = RemoteConfigKeys.levelUpCaseKey;
        // Name of the level table file, "Level.csv" by default, read from the same topic as the
        // login settings.
        return AutopilotConfig.getInstance().getString(casePath, csvPath, "Level.csv", AutopilotConfig.Scope.LifeTime);
    }

    public static int getFirstExperience() {
        return (int) AutopilotConfig.getInstance().getDouble(RemoteConfigKeys.loginTopic, RemoteConfigKeys.firstExpKey, 1.0, AutopilotConfig.Scope.LifeTime);

    }

    public static boolean isPenProgressBarEnabled() {
        // The pen progress bar stays off unless the remote flag is set.
        return AutopilotConfig.getInstance().getBoolean(RemoteConfigKeys.progressBarTopic, RemoteConfigKeys.penProgressBarKey, false, AutopilotConfig.Scope.LifeTime);
    }

    public static boolean isCarouselFbEnabled() {
        String switchPath = RemoteConfigKeys.fbTopic;
        String switchKey = RemoteConfigKeys.carouselFbSwitchKey;
        // All three Fb switches read boolean keys from fbTopic and default to false.
        return AutopilotConfig.getInstance().getBoolean(switchPath, switchKey, false, AutopilotConfig.Scope.LifeTime);
    }

    public static boolean isCarouselFbGroupEnabled() {
        String switchPath = RemoteConfigKeys.fbTopic;
        String switchKey = RemoteConfigKeys.carouselFbGroupSwitchKey;
        return AutopilotConfig.getInstance().getBoolean(switchPath, switchKey, false, AutopilotConfig.Scope.LifeTime);
    }

    public static boolean isBonusFbEnabled() {
        String switchPath = RemoteConfigKeys.fbTopic;
        String switchKey = RemoteConfigKeys.bonusFbSwitchKey;
        return AutopilotConfig.getInstance().getBoolean(switchPath, switchKey, false, AutopilotConfig.Scope.LifeTime);
    }

    public static StringResolver getCarouselFbText() {
        String casePath = RemoteConfigKeys.fbTopic;
        String keyPath = RemoteConfigKeys.carouselFbTextKey;
        // The instance returned here is not kept; the resolver comes from the static lookup by
        // topic and key, as in the two other text getters.
        AutopilotConfig.getInstance();
        return AutopilotConfig.getStringResolver(casePath, keyPath);
    }

    public static StringResolver getCarouselFbGroupText() {
        String casePath = RemoteConfigKeys.fbTopic;
        String keyPath = RemoteConfigKeys.carouselFbGroupTextKey;
        AutopilotConfig.getInstance();
        return AutopilotConfig.getStringResolver(casePath, keyPath);
    }

    public static StringResolver getBonusFbText() {
        String casePath = RemoteConfigKeys.fbTopic;
        String keyPath = RemoteConfigKeys.bonusFbTextKey;
        AutopilotConfig.getInstance();
        return AutopilotConfig.getStringResolver(casePath, keyPath);
    }

    public enum AlertType {
        NO,
        OVER,
        SCROLL,
        ALL_PIC_LOCKED
    }


}
