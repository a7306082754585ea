/*
 * Reports ad analytics events and keeps per-placement ad counters. Stored counts live in
 * SharedPrefs under "AdsCount_" plus the placement id: updateAdsCount writes them, and logDeadAds
 * later reports a nonzero count as that many discard events and resets it to zero. Ad chance
 * events go both to FirebaseEventLogger and to the TridentLogManager instance. Chances still held
 * in activeChances are reported with their elapsed time by flushAdChances, which then empties the
 * map. Repeated event logging is posted to the worker handler, while logAdChance runs its work on
 * the main thread.
 */
package net.vallara.ads.base.analytics;

import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import net.vallara.AdsSdk;
import net.vallara.AppConfig;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.common.prefs.SharedPrefs;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.SlackUtils;
import net.vallara.ads.common.util.SystemUtils;
import net.vallara.ads.common.util.ThreadHub;
import net.vallara.ads.placement.AdConfig;

public final class AdChanceLogger {
    /**
     * Maps an ad chance name to a TimedEntry whose timestamp gives the chance duration at flush
     * time.
     */
    private static Map<String, TimedEntry> activeChances;

    static {
        activeChances = new HashMap<>();
    }

    /**
     * Reads the count last stored by updateAdsCount for this placement. A stored count of 0 logs
     * nothing and writes nothing.
     */
    public static void logDeadAds(AdConfig adConfig) {
        String key = "AdsCount_" + adConfig.placementId;
        Integer adsCount = SharedPrefs.getInstance().getInt(key);
        if (adsCount.intValue() != 0) {
            Logger.verbose("AcbAdPlacementController_AdsCount", "Dead Ads: " + adsCount);
            Map<String, String> map = new HashMap<>();
            map.put("placement_name", adConfig.placementId);
            map.put("reason", "dead");
            // One "ad_discard" event is sent per counted ad; for example, a stored count of 3
            // sends three events with reason "dead". The counter is zeroed straight after so the
            // same ads are not reported again.
            logAdEventRepeated("ad_discard", map, adsCount.intValue());
            SharedPrefs.getInstance().putInt(key, 0);
        }
    }

    /**
     * Each remaining entry yields a debug warning that the start and end calls were not paired,
     * one Firebase event and one Trident event.
     */
    public static void flushAdChances() {
        if (!activeChances.isEmpty()) {
            for (Map.Entry<String, TimedEntry> entry : activeChances.entrySet()) {
                if (entry.getValue() != null) {
                    String str = entry.getKey();
                    TimedEntry timedEntry = entry.getValue();
                    // Duration runs from the entry's timestamp to now, in milliseconds.
                    long duration = System.currentTimeMillis() - timedEntry.timestamp;
                    warnDebug("请确保 logAdChanceStart、logAdChanceEnd 成对调用！AD Chance => " + str);
                    // The Firebase value joins the chance name and the duration with "$&", for
                    // example "home$&1500".
                    FirebaseEventLogger.logEvent("AcbAds_AdChance", "ad_chance", str + "$&" + duration);
                    TridentLogManager instance = TridentLogManager.InstanceHolder.getInstance();
                    Map<String, String> chanceParams = buildChanceParams(timedEntry);
                    JsonObject metrics = new JsonObject();
                    metrics.addProperty("chance_duration", Long.valueOf(duration));
                    instance.logEvent("ad_chance", chanceParams, metrics);
                }
            }
            // Clearing after the loop keeps a later flush from reporting the same chances again.
            activeChances.clear();
        }
    }

    /**
     * Writes only when the count differs from the stored one, so an unchanged count causes no
     * write and no log line.
     */
    public static void updateAdsCount(AdConfig adConfig, int i) {
        String str = "AdsCount_" + adConfig.placementId;
        int storedCount = SharedPrefs.getInstance().getInt(str);
        if (storedCount != i) {
            Logger.verbose("AcbAdPlacementController_AdsCount", "Count changed: " + storedCount + " to " + i);
            SharedPrefs.getInstance().putInt(str, i);
        }
    }

    /**
     * Runs on the worker handler so the caller never waits on the loop. A count of 0 or less sends
     * nothing. The Firebase instance is checked on every pass, so events are skipped while it is
     * null.
     */
    public static void logAdEventRepeated(final String event, final Map<String, String> params, final int count) {
        ThreadHub.ThreadHubHolder.getInstance().workerHandler.post(new Runnable() {
            @Override
            public final void run() {
                int i = 0;
                while (i < count) {
                    if (AdsSdk.firebaseAnalytics != null) {
                        FirebaseEventLogger.logAdEvent(event, params);
                    }
                    i++;
                }
            }
        });
    }

    /**
     * Buckets seconds into two-second ranges below the threshold. For example, 3.5 with threshold
     * 30 fails at range 0 (3.5 is not below 2.0) and matches at range 2, giving "2.0-4.0s".
     */
    private static String formatRangeLabel(double d, double threshold) {
        double rangeStart = 0.0d;
        while (rangeStart < threshold) {
            // Both bounds are strict, so a value of 0 or one exactly on a boundary such as 4.0
            // matches no range.
            if (d > rangeStart) {
                double rangeEnd = rangeStart + 2.0d;
                if (d < rangeEnd) {
                    return rangeStart + "-" + rangeEnd + "s";
                }
            }
            rangeStart += 2.0d;
        }
        // Values at or above the threshold, and any value no range matched, get the open label,
        // such as "30.0s-".
        return threshold + "s-";
    }

    /**
     * Turns a TimedEntry into the two Trident parameters: its value as "ad_type" and its key as
     * "ad_chance".
     */
    private static Map<String, String> buildChanceParams(TimedEntry timedEntry) {
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("ad_type", timedEntry.value);
        hashMap.put("ad_chance", timedEntry.key);
        return hashMap;
    }

    /**
     * A null or empty id array is written as id0 "defaultId", so id0 is always set.
     */
    private static void putIdentifiers(Map<String, String> map, String[] ids) {
        if (ids == null || ids.length <= 0) {
            map.put("id0", "defaultId");
            return;
        }
        for (int i = 0; i < ids.length; i++) {
            if (i == 0) {
                map.put("id0", ids[0]);
            } else if (i == 1) {
                map.put("id1", ids[1]);
            } else {
                // Every index from 2 up writes ids[2], so ids after the third leave the result
                // unchanged.
                map.put("id2", ids[2]);
            }
        }
    }

    /**
     * The whole body runs on the main thread, which the debug toast below needs.
     */
    public static void logAdChance(final String adChance, final String value) {
        ThreadHub.ThreadHubHolder.getInstance();
        ThreadHub.runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                AppConfig.init();
                String[] testModes = new String[]{"all_fake", "fake_when_no_fill", "all_no_fill"};
                boolean testMode = false;
                // The system property is read only in debuggable builds, so a release build never
                // shows the toast.
                if (Logger.isDebuggable()) {
                    String systemProperty = SystemUtils.getSystemProperty("debug.goldeneye.testmode", "");
                    for (String mode : testModes) {
                        if (TextUtils.equals(mode, systemProperty)) {
                            testMode = true;
                            break;
                        }
                    }
                }
                if (testMode) {
                    AdChanceLogger.showDebugToast("logAdChance AD Chance => " + adChance);
                }
                TridentLogManager instance = TridentLogManager.InstanceHolder.getInstance();
                // The AddLoggedEventTask for this chance runs on the worker handler, not on the
                // main thread.
                ThreadHub.ThreadHubHolder.getInstance().workerHandler.post(new AddLoggedEventTask(instance, adChance));
                FirebaseEventLogger.logEvent("AcbAds_AdChance", "ad_chance", adChance);
                // Trident receives no metrics for a plain chance, unlike flushAdChances, which
                // adds "chance_duration".
                TridentLogManager.InstanceHolder.getInstance().logEvent("ad_chance", AdChanceLogger.buildChanceParams(new TimedEntry(adChance, value)), null);
            }
        });
    }

    /**
     * Shows a short toast, since 0 is Toast.LENGTH_SHORT, and writes the same text to
     * Logger.logAdChance.
     */
    private static void showDebugToast(String str) {
        Toast.makeText(AppContext.getContext(), str, 0).show();
        Logger.logAdChance(str);
    }

    /**
     * Converts milliseconds to seconds and buckets them up to 30 seconds. For example, 45000 ms
     * gives "30.0s-".
     */
    public static String formatShortDuration(long j) {
        return formatRangeLabel(((float) j) / 1000.0f, 30.0d);
    }

    /**
     * Same as formatShortDuration but with a 60-second ceiling. For example, 45000 ms gives
     * "44.0-46.0s".
     */
    public static String formatLongDuration(long j) {
        return formatRangeLabel(((float) j) / 1000.0f, 60.0d);
    }

    /**
     * Sends exactly one "ad_show_failed" event, which FirebaseEventLogger maps to AcbAds_AppShowAd
     * with key "show_failed".
     */
    public static void logAdShowFailed(AdItem vendorConfig) {
        logAdEventRepeated("ad_show_failed", buildAdParams(vendorConfig), 1);
    }

    /**
     * Builds the parameter map that FirebaseEventLogger.buildAdParams later reads back by the same
     * key names, ids included.
     */
    public static Map<String, String> buildAdParams(AdItem vendorConfig) {
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("placement_name", vendorConfig.placementName);
        hashMap.put("vendor", vendorConfig.vendor.name);
        hashMap.put("ad_type", vendorConfig.adType);
        putIdentifiers(hashMap, vendorConfig.placementIds);
        return hashMap;
    }

    /**
     * Both the toast and the alert happen only in debuggable builds. Release builds drop the
     * warning silently.
     */
    public static void warnDebug(String str) {
        if (Logger.isDebuggable()) {
            showDebugToast(str);
            SlackUtils.sendAlert(str, SlackUtils.AlertType.AD_CHANCE_WARNING);
        }
    }
}
