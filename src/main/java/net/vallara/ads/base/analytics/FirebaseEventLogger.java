/*
 * Turns internal ad events into Firebase Analytics events under a small set of AcbAds_ event
 * names. logAdEvent maps each event type to an event name and key, and packs the event's map into
 * one "$&"-joined value of at most 100 characters. logEvent then validates the name, key and value
 * against length and character rules. It forwards the event, logs it only, or drops it, depending
 * on the "firebaseAnalyticsLevel" setting. An event that fails validation is replaced by an
 * AcbAds_ErrorEvent carrying a cut-down copy of it.
 */
package net.vallara.ads.base.analytics;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.vallara.AdsSdk;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.util.CipherUtils;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.ThreadHub;

public final class FirebaseEventLogger {
    /**
     * Event names that may not be used here; isReservedEvent checks against this list.
     */
    private static final String[] reservedEventNames = new String[]{"ad_activeview", "ad_click", "ad_exposure", "ad_impression", "ad_query", "adunit_exposure", "app_clear_data", "app_uninstall", "app_update", "error", "first_open", "first_visit", "in_app_purchase", "notification_dismiss", "notification_foreground", "notification_open", "notification_receive", "os_update", "screen_view", "session_start", "user_engagement"};
    /**
     * Both patterns are compiled on first use in isValidEvent and reused after that.
     */
    private static Pattern invalidCharPattern;
    private static Pattern nonLetterStartPattern;

    // Returns false when the name is one of the reserved Firebase event names.
    private static boolean isReservedEvent(String str) {
        for (String reserved : reservedEventNames) {
            if (str.equals(reserved)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the limits: event and key names at most 40 characters and the value at most 100.
     * Names may use only letters, digits and underscores, and the key must start with a letter.
     * The event name must not start with the listed prefixes or be a reserved name.
     */
    private static boolean isValidEvent(String eventName, String keyName, String value) {
        try {
            if (invalidCharPattern == null) {
                invalidCharPattern = Pattern.compile("[^0-9a-zA-Z_]");
            }
            if (nonLetterStartPattern == null) {
                nonLetterStartPattern = Pattern.compile("^[^a-zA-Z]");
            }
            Matcher eventMatcher = invalidCharPattern.matcher(eventName);
            Matcher keyMatcher = invalidCharPattern.matcher(keyName);
            Matcher keyStartMatcher = nonLetterStartPattern.matcher(keyName);
            // Release builds return false on the first violation, which makes logEvent send an
            // error event instead.
            if (!Logger.isDebuggable()) {
                if (eventName.length() > 40) {
                    return false;
                }
                if (keyName.length() > 40) {
                    return false;
                }
                if (value.length() > 100) {
                    return false;
                }
                if (eventName.startsWith("FixBaseX") || eventName.startsWith("GoGeLyz") || eventName.startsWith("GAI") || !isReservedEvent(eventName) || keyStartMatcher.find() || eventMatcher.find() || keyMatcher.find()) {
                    return false;
                }
                return true;
            }
            // In debug builds the violations are raised and reported below.
            if (eventName.length() > 40) {
                throw new AssertionError("firebase event name is > 40 character");
            } else if (keyName.length() > 40) {
                throw new AssertionError("firebase key name is > 40 character");
            } else if (value.length() > 100) {
                throw new AssertionError("firebase value is > 100 character");
            } else if (eventName.startsWith("FixBaseX") || eventName.startsWith("GoGeLyz") || eventName.startsWith("GAI")) {
                throw new AssertionError("firebase event name is begin with FixBaseX or GoGeLyz or GAI");
            } else if (!isReservedEvent(eventName)) {
                throw new AssertionError("firebase event name is user google event " + eventName);
            } else if (keyStartMatcher.find()) {
                throw new AssertionError("firebase key name is not english letter");
            } else if (eventMatcher.find() || keyMatcher.find()) {
                throw new AssertionError("firebase event or key name is 0-9 or a-z or A-Z or _");
            }
        } catch (Throwable th) {
            try {
                CrashlyticsCore.getInstance().logException(th);
            } catch (Throwable ignored) {
            }
            Logger.warn("PatternSyntaxException : " + th);
        }
        return true;
    }

    /**
     * Joins the values of the listed keys in list order. A separator is added only when the key
     * exists and something was written before. For example, {placement_name: "p", strategy_type:
     * "s"} gives "p$&s", and without placement_name it gives just "s".
     */
    private static String joinParams(Map<String, String> map, List<String> list) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String str : list) {
            if (stringBuilder.length() != 0) {
                // An absent key adds neither a separator nor a value.
                stringBuilder.append(map.containsKey(str) ? "$&" : "");
            }
            stringBuilder.append(map.containsKey(str) ? map.get(str) : "");
        }
        return stringBuilder.toString();
    }

    /**
     * Nothing is sent or logged while the Firebase instance is null.
     */
    @SuppressLint("MissingPermission")
    public static void logEvent(String eventName, String keyName, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(keyName, value);
        if (AdsSdk.firebaseAnalytics != null) {
            if (isValidEvent(eventName, keyName, value)) {
                String level = AdsConfig.getString("info", new String[]{"app", "firebaseAnalyticsLevel"});
                // "none" only writes a debug log line. "debug" forwards every valid event. Any
                // other level forwards only events whose name starts with "AcbAds_Info_".
                switch (level) {
                    case "none":
                        Logger.debug("flurryModify_firebase", "eventName ====>" + eventName + "; keyName====>" + keyName + "; value====>" + value);
                        break;
                    case "debug":
                        Logger.debug("flurryModify_firebase", "eventName ====>" + eventName + "; keyName====>" + keyName + "; value====>" + value);
                        logToFirebase(eventName, bundle);
                        return;
                    default:
                        if (eventName.startsWith("AcbAds_Info_")) {
                            Logger.debug("flurryModify_firebase", "eventName ====>" + eventName + "; keyName====>" + keyName + "; value====>" + value);
                            logToFirebase(eventName, bundle);
                        }
                        break;
                }
                return;
            }
            // The error event carries the first 100 characters of the name, key and value joined
            // together, so oversized input still leaves a trace.
            String combined = eventName + keyName + value;
            String errorValue = combined.length() > 100 ? combined.substring(0, 100) : combined;
            Bundle errorBundle = new Bundle();
            errorBundle.putString("error_event", errorValue);
            logToFirebase("AcbAds_ErrorEvent", errorBundle);
            Logger.debug("flurryModify_firebase", "this data is exceed firebase limit");
        }
    }

    /**
     * Joins id0, id1 and id2 with "_" and skips an empty id1 or id2 along with its separator. For
     * example, id0 "a" and id1 "b" give "a_b", while an empty id0 with id1 "b" gives "_b".
     */
    private static String buildAdIdentifier(Map<String, String> map) {
        return (TextUtils.isEmpty(map.get("id0")) ? "" : map.get("id0")) + (TextUtils.isEmpty(map.get("id1")) ? "" : "_") + (TextUtils.isEmpty(map.get("id1")) ? "" : map.get("id1")) + (TextUtils.isEmpty(map.get("id2")) ? "" : "_") + (TextUtils.isEmpty(map.get("id2")) ? "" : map.get("id2"));
    }

    /**
     * Event types not listed are dropped without logging. Except for "ad_show_success" and
     * "strategy_start", each case sends one event whose value is built by buildAdParams.
     */
    public static void logAdEvent(String event, Map<String, String> map) {
        String eventName;
        String keyName;
        String value;
        switch (event) {
            case "ad_load":
                eventName = "AcbAds_AppLoadAd";
                keyName = "load";
                value = buildAdParams(map);
                break;
            case "ad_load_cancel":
                eventName = "AcbAds_AppLoadAd";
                keyName = "cancel";
                value = buildAdParams(map);
                break;
            case "ad_load_success":
                eventName = "AcbAds_AppLoadAdFinished";
                keyName = "load_success";
                value = buildAdParams(map);
                break;
            case "ad_load_failed":
                eventName = "AcbAds_AppLoadAdFinished";
                keyName = "failed";
                value = buildAdParams(map);
                break;
            case "ad_preload":
                eventName = "AcbAds_AppLoadAd";
                keyName = "preload";
                value = buildAdParams(map);
                break;
            case "ad_fetch":
                eventName = "AcbAds_AppLoadAd";
                keyName = "fetch";
                value = buildAdParams(map);
                break;
            case "ad_fetch_success":
                eventName = "AcbAds_AppLoadAd";
                keyName = "fetch_success";
                value = buildAdParams(map);
                break;
            case "ad_fetch_failed":
                eventName = "AcbAds_AppLoadAd";
                keyName = "fetch_failed";
                value = buildAdParams(map);
                break;
            // Sends two AcbAds_Info_Impression events: "show" with the full ad parameters, then
            // "ad_chance" with the chance name, the vendor code and a hash suffix.
            case "ad_show_success": {
                logEvent("AcbAds_Info_Impression", "show", buildAdParams(map));
                StringBuilder builder = new StringBuilder();
                String adChance = map.get("ad_chance");
                String vendor = map.get("vendor");
                String md5 = CipherUtils.md5(buildAdIdentifier(map));
                Map defaultValues = AdsConfig.getDefaultValues();
                builder.append(adChance);
                // A vendor not found in the default values is reported as a test event and written
                // with the "other" code.
                if (!TextUtils.isEmpty(vendor) && defaultValues != null) {
                    String vendorKey;
                    if (defaultValues.containsKey(vendor.toLowerCase(Locale.ENGLISH))) {
                        builder.append("$&");
                        vendorKey = vendor.toLowerCase(Locale.ENGLISH);
                    } else {
                        logEvent("AcbAds_FirebaseTest", "vendorType", vendor.toLowerCase(Locale.ENGLISH));
                        builder.append("$&");
                        vendorKey = "other";
                    }
                    builder.append(defaultValues.get(vendorKey));
                }
                // Only the last ten characters of the hash are kept to stay inside the value
                // limit.
                if (!TextUtils.isEmpty(md5)) {
                    int length = md5.length();
                    builder.append("$&");
                    builder.append(md5.substring(length - 10, length));
                }
                String chanceValue = builder.toString();
                // The value is cut to 100 characters before logging so that logEvent's length
                // check passes.
                logEvent("AcbAds_Info_Impression", "ad_chance", chanceValue.length() > 100 ? chanceValue.substring(0, 100) : chanceValue);
                return;
            }
            case "ad_show_failed":
                eventName = "AcbAds_AppShowAd";
                keyName = "show_failed";
                value = buildAdParams(map);
                break;
            case "ad_show_impression":
                eventName = "AcbAds_Info_Impression";
                keyName = "thirdparty";
                value = buildAdParams(map);
                break;
            case "ad_click":
                eventName = "AcbAds_AppShowAd";
                keyName = "click";
                value = buildAdParams(map);
                break;
            case "ad_close":
                eventName = "AcbAds_AppShowAd";
                keyName = "close";
                value = buildAdParams(map);
                break;
            case "ad_reward":
                eventName = "AcbAds_AppShowAd";
                keyName = "reward";
                value = buildAdParams(map);
                break;
            case "strategy_start":
                eventName = "AcbAds_StrategyRequest";
                keyName = "strategy_start";
                // Strategy starts send only the placement name and strategy type, not the full ad
                // parameters.
                value = joinParams(map, Arrays.asList(new String[]{"placement_name", "strategy_type"}));
                break;
            case "strategy_success":
                eventName = "AcbAds_StrategyRequest";
                keyName = "strategy_success";
                value = buildAdParams(map);
                break;
            case "strategy_failed":
                eventName = "AcbAds_StrategyRequest";
                keyName = "strategy_failed";
                value = buildAdParams(map);
                break;
            case "strategy_cancel":
                eventName = "AcbAds_StrategyRequest";
                keyName = "strategy_cancel";
                value = buildAdParams(map);
                break;
            case "strategy_ad_loaded":
                eventName = "AcbAds_StrategyRequest";
                keyName = "strategy_ad_loaded";
                value = buildAdParams(map);
                break;
            case "ad_discard":
                eventName = "AcbAds_StrategyRequest";
                keyName = "discard_ad";
                value = buildAdParams(map);
                break;
            case "adapter_request":
                eventName = "AcbAds_AdapterRequest";
                keyName = "request";
                value = buildAdParams(map);
                break;
            case "adapter_failed":
                eventName = "AcbAds_AdapterRequest";
                keyName = "failed";
                value = buildAdParams(map);
                break;
            case "adapter_cancel":
                eventName = "AcbAds_AdapterRequest";
                keyName = "cancel";
                value = buildAdParams(map);
                break;
            case "adapter_success":
                eventName = "AcbAds_AdapterRequest";
                keyName = "request_success";
                value = buildAdParams(map);
                break;
            case "bid":
                eventName = "AcbAds_AdapterRequest";
                keyName = "bid";
                value = buildAdParams(map);
                break;
            case "bid_success":
                eventName = "AcbAds_AdapterRequest";
                keyName = "bid_success";
                value = buildAdParams(map);
                break;
            case "bid_failed":
                eventName = "AcbAds_AdapterRequest";
                keyName = "bid_failed";
                value = buildAdParams(map);
                break;
            default:
                return;
        }
        logEvent(eventName, keyName, value);
    }

    private static void logToFirebase(final String eventName, final Bundle bundle) {
        ThreadHub.ThreadHubHolder.getInstance().mainHandler.post(new Runnable() {
            @Override
            public final void run() {
            }
        });
    }

    /**
     * Joins the known fields with "$&" in a fixed order: placement name, vendor code, hash suffix,
     * reason, description, elapsed time, ui tag and round. Empty fields are skipped. For example,
     * placement "Main" with reason "timeout" and no vendor gives "Main$&<hash10>$&timeout".
     */
    private static String buildAdParams(Map<String, String> map) {
        StringBuilder stringBuilder = new StringBuilder();
        String placementName = map.get("placement_name");
        String vendor = map.get("vendor");
        String md5 = CipherUtils.md5(buildAdIdentifier(map));
        String reason = map.get("reason");
        String reasonDescription = map.get("reason_description");
        String elapsedTime = map.get("elapsed_time");
        String uiTag = map.get("ui_tag");
        String currentRound = map.get("current_round");
        if (!TextUtils.isEmpty(placementName)) {
            // Placement names of 30 or more characters are cut to their first 30.
            stringBuilder.append(placementName.length() >= 30 ? placementName.substring(0, 30) : placementName);
        }
        Map defaultValues = AdsConfig.getDefaultValues();
        // The vendor field is written only when both the vendor and the default value table exist.
        // The vendor is matched in lower case.
        if (!(TextUtils.isEmpty(vendor) || defaultValues == null)) {
            if (defaultValues.containsKey(vendor.toLowerCase(Locale.ENGLISH))) {
                stringBuilder.append("$&" + defaultValues.get(vendor.toLowerCase(Locale.ENGLISH)));
            } else {
                logEvent("AcbAds_FirebaseTest", "vendorType", vendor.toLowerCase(Locale.ENGLISH));
                stringBuilder.append("$&" + defaultValues.get("other"));
            }
        }
        // The hash covers the ids joined by buildAdIdentifier, so ads that share their ids produce
        // the same suffix.
        if (!TextUtils.isEmpty(md5)) {
            int length = md5.length();
            stringBuilder.append("$&" + md5.substring(length - 10, length));
        }
        if (!TextUtils.isEmpty(reason)) {
            stringBuilder.append("$&" + reason);
        }
        if (!TextUtils.isEmpty(reasonDescription)) {
            stringBuilder.append("$&" + reasonDescription);
        }
        if (!TextUtils.isEmpty(elapsedTime)) {
            stringBuilder.append("$&" + elapsedTime);
        }
        if (!TextUtils.isEmpty(uiTag)) {
            String uiTagValue;
            StringBuilder append = stringBuilder.append("$&");
            // A ui tag equal to the placement name, ignoring case, is written as "0". A ui tag
            // without a placement name is written as is.
            if (uiTag.equalsIgnoreCase(placementName)) {
                uiTagValue = "0";
            } else {
                uiTagValue = uiTag;
            }
            append.append(uiTagValue);
        }
        if (!TextUtils.isEmpty(currentRound)) {
            stringBuilder.append("$&" + currentRound);
        }
        String result = stringBuilder.toString();
        // The final cut keeps the value within the 100-character limit that isValidEvent enforces.
        return result.length() > 100 ? result.substring(0, 100) : result;
    }
}
