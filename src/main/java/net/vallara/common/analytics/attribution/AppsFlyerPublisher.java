/*
 * Hooks the AppsFlyer attribution SDK into app start-up and turns its install conversion callback
 * into analytics events and stored attribution data. startTracking configures the SDK, caches its
 * UID, registers a conversion listener and then starts tracking. The listener stores the raw
 * conversion map as JSON and logs a summary event. It also buckets click-to-install and
 * click-to-first-install times with findTimeRange, and derives a sale point from the ad set name
 * with extractSalePoint. The raw JSON and click-report flag live in a named preference store, and
 * the recorded flag and sale point in the default store. parseAttributionInfo later rebuilds an
 * AttributionInfo from that stored JSON, applying parseAdsetAge and parseGender to the ad set
 * name.
 */
package net.vallara.common.analytics.attribution;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Preferences;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.vallara.common.analytics.AnalyticsLogger;
import com.tormerio.commons.config.ConfigReader;
import net.vallara.common.config.RemoteConfigProvider;
import net.vallara.common.security.FrameworkPermission;
import net.vallara.common.utils.Logger;
import net.vallara.common.utils.ContentProviderHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AppFlyer 数据回传.
 */
public final class AppsFlyerPublisher {

    private static AppsFlyerPublisher instance = null;

    /**
     * Bucket specs for click-to-install seconds, written as unit_low-high or unit_low-uplimit-high
     * with unit s, m or d. findTimeRange scales the bounds to seconds and matches a half-open
     * [low, high) range. No entry covers negative values, so a negative difference gets an empty
     * label, as does one of 1000 days or more.
     */
    private static final String[] clickToInstallRanges = {"s_0-10", "s_10-20", "s_20-30", "s_30-uplimit-60", "m_1-5", "m_5-10", "m_10-60", "m_60-uplimit-1440", "d_1-2",
            "d_2-uplimit-1000"};
    /**
     * Bucket specs for click-to-first-install seconds, all in the s unit. The leading downlimit
     * entry catches every negative difference, and the last runs up to Integer.MAX_VALUE seconds.
     */
    private static final String[] clickToDownloadRanges = {"s_downlimit-0", "s_0-5", "s_5-10", "s_10-15", "s_15-30", "s_30-60", "s_60-uplimit-" + Integer.MAX_VALUE};

    /**
     * Application context taken in getInstance, so the singleton holds no Activity; the conversion
     * callback uses it to open the named preference store.
     */
    private Context appContext;

    /**
     * Returns the label of the first spec in rangeArray whose [low, high) bounds, scaled to
     * seconds by its unit, contain diff, or an empty string when none does. The label is
     * unit_low-second, where second is the second dash field, so a three-field spec keeps its
     * uplimit word. Diff 45 against the install specs skips s_0-10 to s_20-30 and returns
     * s_30-uplimit. Diff 95 fails every s spec, then m_1-5 checks 60 <= 95 < 300 and returns
     * m_1-5.
     */
    private static String findTimeRange(long diff, String[] rangeArray) {
        String defaultTimeRange = "";
        for (String range : rangeArray) {
            String[] rangePrefixSuffix = range.split("_");
            String[] rangeArr = rangePrefixSuffix[1].split("-");
            // The downlimit check must come before Long.valueOf, which would throw
            // NumberFormatException on that word; such a spec matches only a negative diff and is
            // returned whole.
            if (!rangeArr[0].equals("downlimit")) {
                long lowerLimit = Long.valueOf(rangeArr[0]);
                // A three-field spec holds its numeric upper bound in the third field, after the
                // uplimit word.
                long upperLimit = Long.valueOf(rangeArr.length == 2 ? rangeArr[1]: rangeArr[2]);
                StringBuilder sb;
                if ("s".equals(rangePrefixSuffix[0])
                        && diff >= lowerLimit
                        && diff < upperLimit) {
                    sb = new StringBuilder();
                    sb.append(rangePrefixSuffix[0]);
                    sb.append("_").append(rangeArr[0]);
                    sb.append("-").append(rangeArr[1]);
                    return sb.toString();
                } else if ("m".equals(rangePrefixSuffix[0])
                        && diff >= (lowerLimit * 60)
                        && diff < (upperLimit * 60)) {
                    sb = new StringBuilder();
                    sb.append(rangePrefixSuffix[0]);
                    sb.append("_").append(rangeArr[0]);
                    sb.append("-").append(rangeArr[1]);
                    return sb.toString();
                } else if ("d".equals(rangePrefixSuffix[0])
                        && diff >= (lowerLimit * 60 * 60 * 24)
                        && diff < (upperLimit * 60 * 60 * 24)) {
                    sb = new StringBuilder();
                    sb.append(rangePrefixSuffix[0]);
                    sb.append("_").append(rangeArr[0]);
                    sb.append("-").append(rangeArr[1]);
                    return sb.toString();
                }
            } else {
                if(diff < 0) {
                    return range;
                }
            }
        }
        return defaultTimeRange;
    }

    /**
     * Reads the run of digits and dots that directly follows the first prd in adset, and returns
     * it only if the regex accepts the whole run as dot-separated digit groups; every other case
     * returns 0. For example, camp_prd12.5x yields 12.5. prd1..2 yields 0 because the first match
     * is just 1, and prd.5 yields 0 because the match is 5, not .5.
     */
    private static String extractSalePoint(String adset) {
        String salePointNumb = "0";
        int index = adset.indexOf("prd");
        if (index != -1) {
            index += 3;
            String tmpStr = adset.substring(index);
            if (!TextUtils.isEmpty(tmpStr)) {
                StringBuilder sb = new StringBuilder();
                for (char c : tmpStr.toCharArray()) {
                    if (c >= '0' && c <= '9' || c == '.') {
                        sb.append(c);
                    } else {
                        // Stops at the first character that is neither a digit nor a dot, so any
                        // text after the number is ignored.
                        break;
                    }
                }

                Pattern pattern = Pattern.compile("((\\d+\\.)+\\d+)|\\d+");
                Matcher matcher = pattern.matcher(sb.toString());
                // find alone would accept a partial match, so the matched text must also equal the
                // whole run; an empty run fails find and falls to 0.
                if (matcher.find() && sb.toString().equals(matcher.group(0))) {
                    salePointNumb = sb.toString();
                } else {
                    salePointNumb = "0";
                }
            } else {
                salePointNumb = "0";
            }
        }
        return salePointNumb;
    }


    /**
     * Lazily creates the single shared instance; synchronized so concurrent first calls cannot
     * create two. The context passed on later calls is ignored.
     */
    public static synchronized AppsFlyerPublisher getInstance(Context context) {
        if (instance == null) {
            instance = new AppsFlyerPublisher();
            instance.appContext = context.getApplicationContext();
        }
        return instance;
    }

    private boolean initialized = false;

    AppsFlyerPublisher() {
    }

    /**
     * 启动时记录 AppFlyer 的消息，完成数据回传
     */
    public static void startTracking() {

        // Returns before any AppsFlyerLib call when the SDK class cannot be loaded.
        if (! isAppsFlyerAvailable()) {
            return;
        }

        // An empty key aborts setup and only logs an error; nothing below runs.
        String key = ConfigReader.getString("libCommons", "Analytics", "FlyerKey");
        if (!TextUtils.isEmpty(key)) {
            // Makes the SDK wait for a customer user ID; the customer ID listener registered at
            // the end of this method supplies it through setCustomerIdAndTrack.
            AppsFlyerLib.getInstance().waitForCustomerUserId(true);

            String pushSenderId = ConfigReader.getString("libFramework", "Push", "SenderID");
            if (!TextUtils.isEmpty(pushSenderId)) {
                AppsFlyerLib.getInstance().enableUninstallTracking(pushSenderId);
            }

            // Caches the current AppsFlyer UID so getAppsFlyerUid can return it without calling
            // the SDK; it is written only when it differs from the stored value.
            Preferences sharedPreference = Preferences.getInstance(AppContext.getContext(), "Appsflyer_SharedPreference");
            if (!TextUtils.equals(sharedPreference.getString("LIBAPPFRAMEWORKAPPFLYERID", ""), AppsFlyerLib.getInstance().getAppsFlyerUID(AppContext.getContext()))) {
                sharedPreference.putString("LIBAPPFRAMEWORKAPPFLYERID", AppsFlyerLib.getInstance().getAppsFlyerUID(AppContext.getContext()));
            }

            // Registered before startTracking below, so the listener is in place when conversion
            // data arrives.
            AppsFlyerLib.getInstance().registerConversionListener(AppContext.getContext(), new AppsFlyerConversionListener() {
                @Override
                public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                    Logger.debug("AppsFlyerPublisher", "onInstallConversionDataLoaded" + conversionData.toString());

                    // The map is compared with the last stored one as JSON text. A match returns
                    // at once, skipping not only the recording but also the config refresh and
                    // broadcast at the end of this callback.
                    String adsetInfoOld = Preferences.getInstance(AppContext.getContext(), "Appsflyer_SharedPreference").getString("libAppFramework_AppsFlyerPublisher", null);
                    String adsetInfo = new JSONObject(conversionData).toString();
                    if (TextUtils.equals(adsetInfo, adsetInfoOld)) {
                        // The same conversion data has already been recorded
                        return;
                    }

                    AppsFlyerPublisher publisher = getInstance(AppContext.getContext());
                    // The recorded flag is read from and written to the default store, so this
                    // guard sees the value set at the end of the block.
                    if (!Preferences.getDefault().getBoolean("libappframework_key_appsflyer_recorded", false)) {
                        // The work below runs in three separate try blocks so an exception in one
                        // still lets the later ones run. Each failure is logged under the same
                        // event name with its own label and stack trace.
                        try {
                            if (conversionData != null && conversionData.size() != 0) {
                                // The raw map stored here is what parseAttributionInfo reads later
                                // and what the duplicate check above compares against.
                                Preferences.getInstance(publisher.appContext, "Appsflyer_SharedPreference").putString("libAppFramework_AppsFlyerPublisher", new JSONObject(conversionData).toString());
                                Logger.debug("AppsFlyerPublisher", "Record message: " + new JSONObject(conversionData).toString());
                                // Only non-empty fields are copied, and the event is skipped when
                                // none of them is present.
                                Map<String, String> map = new HashMap<>();
                                String af_status = conversionData.get("af_status");
                                if (!TextUtils.isEmpty(af_status)) {
                                    map.put("af_status", af_status);
                                }

                                String media_source = conversionData.get("media_source");
                                if (!TextUtils.isEmpty(media_source)) {
                                    map.put("media_source", media_source);
                                }

                                // af_c_id takes precedence; campaign_id is the fallback when it is
                                // missing or empty.
                                String campaign_id = conversionData.get("af_c_id");
                                if (TextUtils.isEmpty(campaign_id)) {
                                    campaign_id = conversionData.get("campaign_id");
                                }
                                if (!TextUtils.isEmpty(campaign_id)) {
                                    map.put("campaign_id", campaign_id);
                                }

                                String campaign = conversionData.get("campaign");
                                if (!TextUtils.isEmpty(campaign)) {
                                    map.put("campaign", campaign);
                                }

                                String agency = conversionData.get("agency");
                                if (!TextUtils.isEmpty(agency)) {
                                    map.put("agency", agency);
                                }

                                String af_siteid = conversionData.get("af_siteid");
                                if (!TextUtils.isEmpty(af_siteid)) {
                                    map.put("af_siteid", af_siteid);
                                }

                                String af_channel = conversionData.get("af_channel");
                                if (!TextUtils.isEmpty(af_channel)) {
                                    map.put("af_channel", af_channel);
                                }

                                if (map.size() > 0) {
                                    AnalyticsLogger.logEvent("AppsFlyerDeepLinkEvent", map);
                                }
                            }

                        } catch (Exception e) {
                            AnalyticsLogger.logEvent("Appsflyer_onInstallConversionFailure", "recordFlyerMessage", Log.getStackTraceString(e));
                        }

                        try {
                            // Labelled if, so the missing-package catch below can break out of
                            // this report alone and still reach the sale point step in the same
                            // try block.
                            clickTimeReport:
                            if (conversionData != null && conversionData.size() != 0) {
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Preferences preferences = Preferences.getInstance(publisher.appContext, "Appsflyer_SharedPreference");
                                // The click-time report is sent at most once per store; the flag
                                // is set only after both time strings parse and both bucket events
                                // have been logged.
                                if (!preferences.getBoolean("HasReportAppsflyerClickEvent", false)) {
                                    String clickTime = conversionData.get("click_time");
                                    String installTime = conversionData.get("install_time");
                                    Logger.debug("AppsFlyerPublisher", "ClickTime: " + clickTime);
                                    Logger.debug("AppsFlyerPublisher", "InstallTime: " + installTime);
                                    if (!TextUtils.isEmpty(clickTime) && !TextUtils.isEmpty(installTime)) {
                                        long firstInstallTime;
                                        try {
                                            firstInstallTime = AppContext.getContext().getPackageManager().getPackageInfo(AppContext.getContext().getPackageName(), 0).firstInstallTime;

                                            // The click and install strings are parsed below in
                                            // the default time zone, and firstInstallTime is
                                            // shifted back by that zone's raw offset before being
                                            // compared with them. In a zone at UTC+8 without DST
                                            // it drops by 28,800,000 ms. When the shifted time
                                            // falls in daylight time, it moves back a further DST
                                            // step, but only if that earlier time is also in
                                            // daylight time.
                                            TimeZone timeZone = TimeZone.getDefault();
                                            Date firstInstallTimeDate = new Date(firstInstallTime - timeZone.getRawOffset());
                                            if (timeZone.inDaylightTime(firstInstallTimeDate)) {
                                                Date tryFirstInstallTimeDate = new Date(firstInstallTimeDate.getTime() - timeZone.getDSTSavings());
                                                if (timeZone.inDaylightTime(tryFirstInstallTimeDate)) {
                                                    firstInstallTimeDate = tryFirstInstallTimeDate;
                                                }
                                            }
                                            firstInstallTime = firstInstallTimeDate.getTime();
                                            Logger.debug("AppsFlyerPublisher", "FirstInstallTime: " + format.format(firstInstallTime));
                                        } catch (PackageManager.NameNotFoundException e) {
                                            Logger.debug("AppsFlyerPublisher", "FirstInstallTime: No Value");
                                            e.printStackTrace();
                                            // Skip only the click time report
                                            break clickTimeReport;
                                        }

                                        // Parsing with a ParsePosition returns null rather than
                                        // throwing on a bad string; a null date is only logged
                                        // here and skips the bucket events below.
                                        Date dateClickTime = format.parse(clickTime, new ParsePosition(0));
                                        if (dateClickTime == null) {
                                            Logger.debug("AppsFlyerPublisher", "ClickTimeNoResolved: " + clickTime);
                                        }
                                        Date dateInstallTime = format.parse(installTime, new ParsePosition(0));
                                        if (dateInstallTime == null) {
                                            Logger.debug("AppsFlyerPublisher", "InstallTimeNoResolved: " + installTime);
                                        }

                                        long diffInstall;
                                        long diffClick;
                                        if (dateClickTime != null && dateInstallTime != null) {
                                            // Both differences are whole seconds: install minus
                                            // click for the first bucket, adjusted first install
                                            // minus click for the second. A click at 10:00:00 and
                                            // an install at 10:01:35 give 95, labelled m_1-5.
                                            diffInstall = (dateInstallTime.getTime() - dateClickTime.getTime()) / 1000;
                                            diffClick = (firstInstallTime - dateClickTime.getTime()) / 1000;
                                            String clickInstallRecordStr = findTimeRange(diffInstall, clickToInstallRanges);
                                            if (TextUtils.isEmpty(clickInstallRecordStr)) {
                                                Logger.debug("AppsFlyerPublisher", "ClickToInstallTime - empty: " + diffInstall);
                                            } else {
                                                Logger.debug("AppsFlyerPublisher", "ClickToInstallTime: " + clickInstallRecordStr);
                                            }

                                            Map<String, Object> params = new HashMap<>();
                                            // An empty label is still sent when the difference
                                            // falls outside every spec.
                                            params.put("clicktoinstall", clickInstallRecordStr);
                                            AnalyticsLogger.logLibraryEvent("lib_1", params);

                                            String clickDownloadRecordStr = findTimeRange(diffClick, clickToDownloadRanges);
                                            if (TextUtils.isEmpty(clickDownloadRecordStr)) {
                                                Logger.debug("AppsFlyerPublisher", "ClickToDownloadTime - empty: " + diffClick);
                                            } else {
                                                Logger.debug("AppsFlyerPublisher", "ClickToDownloadTime: " + clickDownloadRecordStr);
                                            }

                                            Map<String, Object> params1 = new HashMap<>();
                                            params1.put("clicktodownloadtime", clickDownloadRecordStr);
                                            AnalyticsLogger.logLibraryEvent("lib_1", params1);
                                            preferences.putBoolean("HasReportAppsflyerClickEvent", true);
                                        }
                                    }
                                }
                            }

                            // The sale point is resolved only while none is stored, so it is
                            // written at most once. It falls back from af_adset to adset when
                            // af_adset is empty or the literal text null.
                            if (conversionData != null && conversionData.size() != 0) {
                                if (TextUtils.isEmpty(getStoredSalePoint())) {
                                    String adset = conversionData.get("af_adset");
                                    if (TextUtils.isEmpty(adset) || "null".equalsIgnoreCase(adset)) {
                                        adset = conversionData.get("adset");
                                    }
                                    if (!TextUtils.isEmpty(adset)) {
                                        String salePoint = extractSalePoint(adset);
                                        Map<String, String> args = new HashMap<>();
                                        args.put("AdSet", adset);
                                        args.put("SalePoint", salePoint);
                                        AnalyticsLogger.logEvent("ResolvedSalePoint", args);
                                        // Kept in the default store, where getStoredSalePoint
                                        // reads it for the summary event below and for
                                        // parseAttributionInfo.
                                        Preferences.getDefault().putString("libappframework_key_adset_salepoint", salePoint);
                                    }
                                }
                            }

                        } catch (Exception e) {
                            AnalyticsLogger.logEvent("Appsflyer_onInstallConversionFailure", "logAppsFlyerEvent", Log.getStackTraceString(e));
                        }

                        try {

                            // Summary event carrying the ad set id and name, with af_ prefixed
                            // keys tried first and plain keys as fallback, plus a dump of the
                            // whole map.
                            Map<String, String> param = new HashMap<>();
                            String adset_id = conversionData.get("af_adset_id");
                            if (TextUtils.isEmpty(adset_id)) {
                                adset_id = conversionData.get("adset_id");
                            }
                            if (!TextUtils.isEmpty(adset_id)) {
                                param.put("adset_id", adset_id);
                            }

                            String adset = conversionData.get("af_adset");
                            if (TextUtils.isEmpty(adset)) {
                                adset = conversionData.get("adset");
                            }

                            if (!TextUtils.isEmpty(adset)) {
                                param.put("adset", adset);
                            }

                            if (conversionData != null) {
                                try {
                                    String logStr;
                                    StringBuilder sb = new StringBuilder();
                                    // Builds {key:value,...} with the trailing comma removed; an
                                    // empty map gives no value instead.
                                    for (Map.Entry<String, String> entry : conversionData.entrySet()) {
                                        sb.append(entry.getKey() + ":" + entry.getValue() + ",");
                                    }
                                    if (sb.length() > 0) {
                                        sb.deleteCharAt(sb.length() - 1);
                                        logStr = "{" + sb + "}";
                                    } else {
                                        logStr = "no value";
                                    }
                                    param.put("result", logStr);

                                } catch (Exception e) {
                                }
                            }

                            // For each of age, gender and sale point that cannot be resolved from
                            // the ad set, the raw ad set name, or adset_null when there is none,
                            // is attached under its own key.
                            String adSetAge = parseAdsetAge(adset);
                            if ("unknown".equals(adSetAge)) {
                                Logger.debug("AppsFlyerPublisher", "AdSet_Age_Unknown");
                                param.put("adset_age", TextUtils.isEmpty(adset) ? "adset_null" : adset);
                            }

                            AttributionHelper.AttributionInfo.Gender adSetGender = parseGender(adset);
                            if (AttributionHelper.AttributionInfo.Gender.UNKNOWN == adSetGender) {
                                Logger.debug("AppsFlyerPublisher", "AdSet_Gender_Unknown");
                                param.put("adset_gendor", TextUtils.isEmpty(adset) ? "adset_null" : adset);
                            }


                            String salePoint = getStoredSalePoint();
                            // A stored 0 counts as unresolved, since extractSalePoint returns 0
                            // when no number follows prd.
                            if ("0".equals(salePoint) || TextUtils.isEmpty(salePoint)) {
                                Logger.debug("AppsFlyerPublisher", "AdSet_SalePoint_Unknown");
                                param.put("adset_sale_point", TextUtils.isEmpty(adset) ? "adset_null" : adset);
                            }

                            AnalyticsLogger.logEvent("APPSFLYER_CALLBACK_RESULT", param);

                        } catch (Exception e) {
                            AnalyticsLogger.logEvent("Appsflyer_onInstallConversionFailure", "logflurry", Log.getStackTraceString(e));
                        }

                        // Set after all three blocks whatever their outcome, so later callbacks
                        // skip the recording even if a block failed.
                        Preferences.getDefault().putBoolean("libappframework_key_appsflyer_recorded", true);
                    }

                    // Runs on every callback that passes the duplicate check, even when the data
                    // was already recorded: remote config is asked to refresh, then the result is
                    // broadcast.
                    Intent intent;
                    try {
                        Bundle args = new Bundle();
                        // If the refresh call throws, the failure is logged and the broadcast is
                        // skipped.
                        ContentProviderHelper.callProvider(RemoteConfigProvider.getContentUri(AppContext.getContext()), "METHOD_REFRESH_CONFIG", args);
                        intent = new Intent("hs.app.appsflyer.result");
                        // Limited to this app's package and sent with the framework permission, so
                        // only receivers holding that permission get it.
                        intent.setPackage(AppContext.getContext().getPackageName());
                    } catch (Exception e) {
                        AnalyticsLogger.logEvent("Appsflyer_onInstallConversionFailure", "refreshconfig", Log.getStackTraceString(e));
                        return;
                    }
                    try {
                        AppContext.getContext().sendBroadcast(intent, FrameworkPermission.getPermission(AppContext.getContext()));
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onInstallConversionFailure(String s) {
                    Logger.debug("onInstallConversionFailure", s);
                    // An empty reason is replaced by empty_failreason so the event always carries
                    // a value.
                    AnalyticsLogger.logEvent("Appsflyer_onInstallConversionFailure", "fail_Reason", TextUtils.isEmpty(s) ? "empty_failreason" : s);
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> conversionData) {
                    Logger.debug("onAppOpenAttribution", conversionData.toString());
                }

                @Override
                public void onAttributionFailure(String errorMessage) {
                    Logger.debug("onAttributionFailure", errorMessage);
                }
            });

            // The context is cast to Application, so AppContext.getContext must return the
            // Application object or this throws ClassCastException.
            AppsFlyerLib.getInstance().startTracking((Application) AppContext.getContext(), key);

            // Passes the customer ID to the SDK once it is available, ending the wait requested at
            // the start.
            AppContext.setCustomerIdListener(new AppContext.CustomerIdListener() {
                @Override
                public void onCustomerIdReady(String customerID) {
                    AppsFlyerLib.getInstance().setCustomerIdAndTrack(customerID, AppContext.getContext());
                }
            });

            Logger.debug("AppsFlyerPublisher", "Start Tracking");
        } else {
            Logger.error("AppsFlyerPublisher", "Can not start Tracking: Flyer key Empty.");
        }
    }

    /**
     * Returns the UID cached by startTracking, or an empty string before tracking has ever
     * started.
     */
    public static String getAppsFlyerUid() {
        return Preferences.getInstance(AppContext.getContext(), "Appsflyer_SharedPreference").getString("LIBAPPFRAMEWORKAPPFLYERID", "");
    }


    /**
     * Returns an age range from an ad set name, or unknown. Spaces are removed and the name is
     * padded with dashes so a number at either end can match. A bracketed part with exactly three
     * dash fields gives its first two: US [18-24-F] returns 18-24. Otherwise the first one- or
     * two-digit number bounded by - or + is returned without its leading sign but with its
     * trailing one: fb-25+x becomes -fb-25+x-, matches -25+ and returns 25+. A three-digit number
     * never matches.
     */
    private static String parseAdsetAge(String adsetName) {
        if (TextUtils.isEmpty(adsetName)) {
            return "unknown";
        }
        adsetName = "-" + adsetName.replaceAll(" ", "") + "-";

        if (adsetName.contains("[") && adsetName.contains("]")) {
            String adsetGenderStr = adsetName.substring(adsetName.indexOf("[") + 1, adsetName.indexOf("]"));
            String[] infoArr = adsetGenderStr.split("-");
            if (infoArr.length == 3) {
                return infoArr[0] + "-" + infoArr[1];
            }
        }

        Pattern pattern = Pattern.compile("(-|\\+)[0-9]{1,2}(-|\\+)");

        Matcher matcher = pattern.matcher(adsetName);

        if (matcher.find()) {
            String adsetAge = matcher.group(0);

            boolean containsSymbol = adsetAge.startsWith("-") || adsetAge.startsWith("+");
            return containsSymbol ? adsetAge.substring(1) : adsetAge;
        }

        return "unknown";


    }

    /**
     * Rebuilds attribution from the conversion JSON stored by the callback. With no stored JSON,
     * or JSON that fails to parse, the result keeps its field defaults, including isDefault true
     * and organicType ORGANIC. Otherwise af_status maps case-insensitively to ORGANIC or
     * NON_ORGANIC, and any other value to UNKNOWN. af_ prefixed keys win over plain ones for
     * campaign id, ad set, ad id and ad set id, and missing strings become empty.
     */
    protected static AttributionHelper.AttributionInfo parseAttributionInfo( Context context) {

        String rawJson = Preferences.getInstance(context, "Appsflyer_SharedPreference").getString("libAppFramework_AppsFlyerPublisher", null);
        JSONObject json = null;
        if (rawJson != null) {
            try {
                json = new JSONObject(rawJson);
            } catch (JSONException e) {
            }
        }
        AttributionHelper.AttributionInfo result = new AttributionHelper.AttributionInfo();
        if (json != null) {
            String afStatus = json.optString("af_status", "");
            if ("non-organic".equalsIgnoreCase(afStatus)) {

                result.organicType = AttributionHelper.AttributionInfo.OrganicType.NON_ORGANIC;
            } else if ("organic".equalsIgnoreCase(afStatus)) {
                result.organicType = AttributionHelper.AttributionInfo.OrganicType.ORGANIC;
            } else {
                result.organicType = AttributionHelper.AttributionInfo.OrganicType.UNKNOWN;
            }

            result.mediaSource = json.optString("media_source", "");
            String id = json.optString("af_c_id", "");
            if (TextUtils.isEmpty(id)) {
                id = json.optString("campaign_id", "");
            }
            result.campaignId = id;
            result.campaign = json.optString("campaign", "");
            result.agency = json.optString("agency", "");
            String adset = json.optString("af_adset", "");
            if (TextUtils.isEmpty(adset)) {
                adset = json.optString("adset", "");
            }

            result.adgroup = json.optString("adgroup", "");
            result.adgroupId = json.optString("adgroup_id", "");

            result.channel = json.optString("af_channel", "");
            result.isPaid = json.optBoolean("is_paid", false);
            result.isFacebook = json.optBoolean("is_fb", false);
            result.adsetAge = parseAdsetAge(adset);
            result.gender = parseGender(adset);

            // The sale point comes from the default store, not the JSON, and is 0 when nothing has
            // been resolved yet.
            String salePoint = getStoredSalePoint();
            if (TextUtils.isEmpty(salePoint)) {
                salePoint = "0";
            }
            result.salePoint = salePoint;

            String adId = json.optString("af_ad_id", "");
            result.adId = !TextUtils.isEmpty(adId) ? adId : json.optString("ad_id", "");
            result.adset = adset;

            String adsetId = json.optString("af_adset_id", "");
            result.adsetId = !TextUtils.isEmpty(adsetId) ? adsetId : json.optString("adset_id", "");

            result.rawData = json;
            // True when af_channel is search or uac_search, ignoring case.
            result.isSearch = "search".equalsIgnoreCase(json.optString("af_channel")) || "uac_search".equalsIgnoreCase(json.optString("af_channel"));
            result.isDefault = false;
        }
        return result;
    }

    /**
     * Returns a gender from an ad set name, trying checks in order. First comes the third field of
     * a bracketed part with exactly three dash fields (F or M, any case). Next come the characters
     * 男 then 女 anywhere in the name. Last is a standalone token between - or + signs, such as M,
     * male, W, F or female. Male is checked before female at each step, so -m-f- gives MALE;
     * us-m-18 is padded to -us-m-18- and matches -m-.
     */
    private static AttributionHelper.AttributionInfo.Gender parseGender(String adsetName) {
        if (TextUtils.isEmpty(adsetName)) {
            return AttributionHelper.AttributionInfo.Gender.UNKNOWN;
        }

        adsetName = "-" + adsetName.replaceAll(" ", "") + "-";

        if (adsetName.contains("[") && adsetName.contains("]")) {
            String adsetGenderStr = adsetName.substring(adsetName.indexOf("[") + 1, adsetName.indexOf("]"));
            String[] infoArr = adsetGenderStr.split("-");
            if (infoArr.length == 3) {
                if ("F".equals(infoArr[2].toUpperCase())) {
                    return AttributionHelper.AttributionInfo.Gender.FEMALE;
                } else if ("M".equals(infoArr[2].toUpperCase())) {
                    return AttributionHelper.AttributionInfo.Gender.MALE;
                }
            }
        }


        String adsetGenderStr = adsetName;

        // Drops every character outside ASCII letters, digits, parentheses and the CJK range
        // before searching for the two characters.
        adsetGenderStr = adsetGenderStr.replaceAll("[^(a-zA-Z0-9\\u4e00-\\u9fa5)]", "");
        if (adsetGenderStr != null) {
            if (adsetGenderStr.contains("男")) {
                return AttributionHelper.AttributionInfo.Gender.MALE;
            } else if (adsetGenderStr.contains("女")) {
                return AttributionHelper.AttributionInfo.Gender.FEMALE;
            }
        }

        Pattern pattern;
        Matcher matcher;
        pattern = Pattern.compile("(-|\\+)(M|m|male|Male|MALE)(-|\\+)");
        matcher = pattern.matcher(adsetName);

        if (matcher.find()) {
            return AttributionHelper.AttributionInfo.Gender.MALE;
        }

        pattern = Pattern.compile("(-|\\+)(W|w|F|f|Female|female|FEMALE)(-|\\+)");
        matcher = pattern.matcher(adsetName);

        if (matcher.find()) {
            return AttributionHelper.AttributionInfo.Gender.FEMALE;

        }
        return AttributionHelper.AttributionInfo.Gender.UNKNOWN;
    }

    /**
     * appsflyer pkg:com.appsflyer.AppsFlyerLib NOT IN JARs
     *
     * @return true if appsflyer is available
     */
    private static boolean isAppsFlyerAvailable() {
        // Referring to the class makes the runtime load it; when the library is absent this throws
        // NoClassDefFoundError, which becomes false.
        try {
            AppsFlyerLib.class.getName();
            return true;
        } catch (NoClassDefFoundError err) {
            return false;
        }
    }

    /**
     * An empty string means no sale point has been resolved yet.
     */
    private static String getStoredSalePoint() {
        return Preferences.getDefault().getString("libappframework_key_adset_salepoint", "");
    }
}
