/*
 * Answers every ad question from one cached switch map. refresh() picks that map: the whole
 * "switches" section, or its "policy<N>" subsection when a nonzero policy is set and present.
 * applyPolicy changes N and refreshes at once. The getters read through values(), so the first
 * query loads the config, and every kind and placement check also needs the master "enabled"
 * switch.
 */
package com.talsaria.ads;

import java.util.Map;

import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.util.JsonUtils;

/**
 * The on/off switches of the app's ads, from the "switches" section of the ad config: all ads,
 * each kind, each named placement or feature, each show source, and per placement the delay and
 * the dialog before an interstitial. A policy other than 0 reads its own section
 * "switches" / "policy<N>" when the config has one. refresh() takes the current values.
 */
public final class AdSwitches {
    /**
     * Starts at 0, so until applyPolicy is called only the base section is read.
     */
    private static int policy;
    private static Map<String, ?> values;

    public static synchronized void refresh() {
        Map<String, ?> switches = AdsConfig.getMap("switches");
        Map<String, ?> policyValues = JsonUtils.getMap(switches, "policy" + policy);
        // A policy section replaces the base map whole rather than overlaying it. With policy 2
        // and switches {"enabled":true,"policy2":{"reward":true}}, values becomes {"reward":true},
        // so isEnabled() reads false.
        values = policy != 0 && policyValues != null ? policyValues : switches;
        // Copied into AdManager on every refresh, so a policy change also changes warm-boot
        // behaviour.
        AdManager.warmBootEnabled = JsonUtils.getBoolean(values, false, "warmBoot");
    }

    public static synchronized void applyPolicy(int newPolicy) {
        policy = newPolicy;
        refresh();
    }

    private static synchronized Map<String, ?> values() {
        if (values == null) {
            refresh();
        }
        return values;
    }

    public static boolean isEnabled() {
        return JsonUtils.getBoolean(values(), false, "enabled");
    }

    public static boolean isInterstitialEnabled() {
        return isEnabled() && JsonUtils.getBoolean(values(), false, "interstitial");
    }

    public static boolean isBannerEnabled() {
        return isEnabled() && JsonUtils.getBoolean(values(), false, "express");
    }

    public static boolean isRewardEnabled() {
        return isEnabled() && JsonUtils.getBoolean(values(), false, "reward");
    }

    /** A placement or feature switched on in "placements". */
    public static boolean isSwitchOn(String name) {
        return isEnabled() && JsonUtils.getBoolean(values(), false, "placements", name);
    }

    /**
     * Three switches must all be on: "enabled", the kind's own switch, and the placement's entry.
     * Every kind other than Interstitial and Express is judged by "reward".
     */
    public static boolean isPlacementEnabled(String placement, AdSlotType.Kind kind) {
        boolean kindEnabled;
        switch (kind) {
            case Interstitial:
                kindEnabled = isInterstitialEnabled();
                break;
            case Express:
                kindEnabled = isBannerEnabled();
                break;
            default:
                kindEnabled = isRewardEnabled();
                break;
        }
        return kindEnabled && isSwitchOn(placement);
    }

    /** A show source may show unless "sources" switches it off. */
    public static boolean isSourceEnabled(String source) {
        // This is the only switch that defaults to true and ignores "enabled".
        return JsonUtils.getBoolean(values(), true, "sources", source);
    }

    /** Least time between two interstitials, in ms. */
    public static long getInterstitialInterval() {
        // The config holds seconds, and 1000L makes the product a long, so 45 becomes 45,000 ms. A
        // missing value means no gap.
        return JsonUtils.getInt(values(), 0, "interstitialIntervalSecond") * 1000L;
    }

    /** Delay in ms before an interstitial shows at this placement. */
    public static int priorityOf(String placement) {
        return JsonUtils.getInt(values(), 0, "delay", placement);
    }

    /** The dialog shown before an interstitial at this placement; 0 for none. */
    public static int dialogTypeOf(String placement) {
        return JsonUtils.getInt(values(), 0, "dialog", placement);
    }

    public static int getWarmBootPriority() {
        return JsonUtils.getInt(values(), 0, "warmBootPriority");
    }
}
