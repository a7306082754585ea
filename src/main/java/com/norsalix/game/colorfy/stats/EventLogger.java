/*
 * Turns launch, painting, ad, rating and social-entrance moments into analytics events sent
 * through AnalyticsLogger, EventTracker and RecordLogger. Map-based events from logEvent and the
 * map builders go through logEventParams, which splits any map over seven entries into numbered
 * follow-up events. JSON events go through logEventWithCommonParams, which adds the player level
 * and picture counters before handing the object to RecordLogger. Static timestamps form start and
 * stop pairs: onAppLaunch, markPictureLoadStart, markPictureDownloadStart, logClickEvent and the
 * markStep methods stamp times that later calls subtract from the clock, so each stop call needs
 * its start earlier in the same process. Once-only and once-per-day guards keep flags in
 * preference files through SpUtils, so they outlast the process, while the step and cold-launch
 * flags are static fields that last only for the process.
 */
package com.norsalix.game.colorfy.stats;

import com.tormerio.commons.event.EventCenter;
import android.text.TextUtils;

import com.talsaria.ads.AdManager;
import com.talsaria.autopilot.EventTracker;
import com.talsaria.autopilot.EventTracker.EventScope;
import net.vallara.common.analytics.AnalyticsLogger;
import com.talsaria.base.AppContext;
import com.talsaria.logging.RecordLogger;
import com.talsaria.util.JsonUtils;
import com.talsaria.util.SpUtils;
import com.norsalix.game.colorfy.activities.navigation.ActivityLauncher.DrawSource;
import com.norsalix.game.colorfy.activities.navigation.ActivityLauncher.DrawSource.DrawSourceKind;
import com.norsalix.game.colorfy.config.RemoteConfig;
import com.norsalix.game.colorfy.config.RemoteConfigKeys;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.model.PictureInfo.UnlockSource;
import com.norsalix.game.colorfy.model.PictureStats;
import com.norsalix.game.colorfy.model.level.UserLevel;
import com.norsalix.game.colorfy.model.paint.PaintModel;
import com.norsalix.game.colorfy.model.picture.PictureManager;
import com.norsalix.game.colorfy.painting.ToolStats;
import com.norsalix.game.colorfy.painting.tool.BucketCounter;
import com.norsalix.game.colorfy.painting.tool.BombStore;
import com.norsalix.game.colorfy.util.ScreenUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventLogger {
    /**
     * Public and mutable; logException reads both at call time, so reassigning either changes the
     * event name or parameter key of every later exception report.
     */
    public static String exceptionEventName = "App_Exception";
    public static String errorParamKey = "error";
    /**
     * Name of the preference file in which logJsonOnce stores its already-sent flags, one boolean
     * per event-plus-JSON key.
     */
    private static String eventLogFile = "CG_EVENT_LOG_FILE";
    /**
     * Stamped by onAppLaunch; logColdLaunch, logAttributeInfoTimeout, markStep1_2 and markStep1_3
     * measure elapsed time from it. Until onAppLaunch runs it holds 0.
     */
    private static long appLaunchStartTime;
    /**
     * Stamped by logClickEvent and read by logPictureEnterTime and logWaitExit, so both report
     * time since the last picture click.
     */
    private static long pictureEnterStartTime;
    /**
     * Stamped by markPictureLoadStart and read by onPictureLoaded.
     */
    private static long pictureLoadStartTime;
    /**
     * Stamped by markPictureDownloadStart and read by logPictureDownloadTime.
     */
    private static long pictureDownloadStartTime;
    /**
     * These three start times chain the launch steps: markStep1_3 sets step3StartTime, markStep1_4
     * measures from it and sets step4StartTime, markStep2_0 measures from that and sets
     * step5StartTime, and markStep2_1 measures from the last. Calling the marks out of order
     * measures from a stale or zero start.
     */
    private static long step3StartTime;
    private static long step4StartTime;
    private static long step5StartTime;
    /**
     * Per-process guards for the launch_step_time events. Each is set true after the first call of
     * its method whether or not that call logged, and nothing here resets them, not even
     * onAppLaunch, so each step time goes out at most once per process. The once-ever copy of each
     * value goes through logValueOnce instead.
     */
    private static boolean step1Logged;
    private static boolean step2Logged;
    private static boolean step3Logged;
    private static boolean step4Logged;
    private static boolean step5Logged;
    private static boolean step1aLogged;
    /**
     * Stamped by onFolderSyncStart and read by logFolderSync to time the sync.
     */
    private static long folderSyncStartTime;
    /**
     * Cleared by onAppLaunch and set by logColdLaunch, so the cold launch event is sent once per
     * onAppLaunch cycle.
     */
    private static boolean coldLaunchLogged;

    /**
     * Must run before logPictureDownloadTime, which subtracts this stamp from the current time.
     */
    public static void markPictureDownloadStart() {
        EventLogger.pictureDownloadStartTime = System.currentTimeMillis();
    }

    /**
     * Reports new-user step 1.1.1 before stamping the start time that logFolderSync later
     * subtracts.
     */
    public static void onFolderSyncStart() {
        logStepToNewUsers("1.1.1");
        EventLogger.folderSyncStartTime = System.currentTimeMillis();
    }

    /**
     * Only the new-user step marker; the sync timing and outcome are reported by logFolderSync.
     */
    public static void onFolderSyncFinished() {
        logStepToNewUsers("1.1.2");
    }

    /**
     * Divides the milliseconds since onAppLaunch by 1000 as a float, so 12300 ms becomes 12.3, and
     * ScreenUtils.formatRange labels it against edges 0 to 30 in steps of five joined with "~".
     * logEventOnce keeps this to one send ever for users that ScreenUtils.isNewUser() accepts.
     */
    public static void logAttributeInfoTimeout() {
        if (ScreenUtils.isNewUser()) {
            logEventOnce("attribute_info_time_out", new String[] { "time_out_sec",
                    ScreenUtils.formatRange((System.currentTimeMillis() - EventLogger.appLaunchStartTime) / 1000.0f,
                            new int[] { 0, 5, 10, 15, 20, 25, 30 }, "~") });
        }
        // Runs for every user, independent of the new-user test above; a match on this exact
        // campaign string sends an empty JSON object that logEventWithCommonParams fills with the
        // shared counters.
        if (com.tormerio.commons.attribution.appsflyer.AttributionManager.getInstance(com.tormerio.app.framework.AppContext.getContext()).campaign.equals("fb_fans_art_A")) {
            logEventWithCommonParams("FB_download_start", new JSONObject());
        }
    }

    public static void logDeepLinkUser() {
        // logEventOnce keys only on the event name, so later calls after the first send do
        // nothing, whatever the preference file already holds.
        if (ScreenUtils.isNewUser()) {
            logEventOnce("deep_link_user", new String[] { "count", "1" });
        }
    }

    /**
     * The guard makes repeat calls no-ops until onAppLaunch clears it again. Both events carry the
     * same formatSeconds label, e.g. 3400 ms becomes 3.4 seconds before bucketing;
     * first_launch_time is also limited to one send ever through logEventOnce.
     */
    public static void logColdLaunch() {
        if (EventLogger.coldLaunchLogged) {
            return;
        }
        EventLogger.coldLaunchLogged = true;
        // Computed once so that app_cold_launch and first_launch_time report the identical
        // duration.
        final long launchMillis = System.currentTimeMillis() - EventLogger.appLaunchStartTime;
        logEvent("app_cold_launch", new String[] { "cold_launch", formatSeconds(launchMillis) });
        if (ScreenUtils.isNewUser()) {
            logEventOnce("first_launch_time", new String[] { "launch_time", formatSeconds(launchMillis) });
        }
    }

    /**
     * Meaningful only after logClickEvent has stamped pictureEnterStartTime for the current
     * picture.
     */
    public static void logPictureEnterTime() {
        logEvent("picture_enter_time", new String[] { "enter_time", formatSeconds(System.currentTimeMillis() - EventLogger.pictureEnterStartTime) });
    }

    /**
     * Meaningful only after markPictureDownloadStart; formatSeconds turns the difference into a
     * seconds bucket.
     */
    public static void logPictureDownloadTime() {
        logEvent("picture_download_time", new String[] { "download_time", formatSeconds(System.currentTimeMillis() - EventLogger.pictureDownloadStartTime) });
    }

    public static void logFbFansStart() {
        // The empty object gets the common counters from logEventWithCommonParams and is sent
        // through RecordLogger.
        logEventWithCommonParams("FB_fans_start", new JSONObject());
    }

    /**
     * Buckets a millisecond duration against edges from 0 to 5000 ms; used only for the launch
     * step timings, unlike formatSeconds, which works in seconds.
     */
    private static String formatStepTime(final float millis) {
        return ScreenUtils.formatRange(millis, new int[] { 0, 50, 100, 300, 500, 1000, 2000, 3000, 5000 }, "~");
    }

    /**
     * Yields "animated" when the picture reports itself animated and "static" otherwise; several
     * events send this as pic_classification.
     */
    public static String getPictureClassification(final PictureInfo pictureInfo) {
        if (pictureInfo.isAnimated()) {
            return "animated";
        }
        return "static";
    }

    /**
     * Runs at most once per calendar day: the outer check uses the timestamp that
     * logEventOncePerDay stores for login_ALL, so the whole body, including the labelled login
     * event, is skipped once login_ALL has gone out today.
     */
    public static void logDailyLogin() {
        if (!isEventLoggedToday("login_ALL")) {
            final LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<>();
            // Shared bucket edges for the six lifetime counters below; ScreenUtils.formatBuckets
            // turns each count into a range label.
            final int[] edges = { 0, 1, 2, 5, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 200, 300, 400 };
            PictureStats.getInstance();
            linkedHashMap.put("total_complete", ScreenUtils.formatBuckets(PictureStats.getCompleteCount(), edges));
            PictureStats.getInstance();
            linkedHashMap.put("total_not_free_picture", ScreenUtils.formatBuckets(PictureStats.getNotFreeCount(), edges));
            PictureStats.getInstance();
            linkedHashMap.put("total_start", ScreenUtils.formatBuckets(PictureStats.getShowTotal(), edges));
            // Reads the reward-video counter straight from preferences under the key that
            // PictureStats exposes, defaulting to 0.
            linkedHashMap.put("total_vedio_play_get_tools", ScreenUtils.formatBuckets(SpUtils.getInt(PictureStats.getInstance().rewardVideoKey, 0), edges));
            linkedHashMap.put("total_boom_used", ScreenUtils.formatBuckets(ToolStats.getTotalBoomUsed(), edges));
            linkedHashMap.put("total_paint_used", ScreenUtils.formatBuckets(ToolStats.getTotalPaintUsed(), edges));
            linkedHashMap.put("user_type", ScreenUtils.isNewUser() ? "new" : "old");
            linkedHashMap.put("device_type", ScreenUtils.isTablet() ? "pad" : "phone");
            linkedHashMap.put("level", "" + UserLevel.getUserLevel());
            final int installDays = AppContext.getInstallDays();
            PictureStats.getInstance();
            // The label depends on days since install; an empty label skips the per-day login
            // event but still lets login_ALL through.
            final String dayLabel = PictureStats.getRewardDayLabel(installDays);
            if (!TextUtils.isEmpty(dayLabel)) {
                // The map holds nine entries here, so logEventParams sends the first seven
                // (total_complete to user_type) under login_<label> and device_type and level
                // under login_<label>_1.
                logEventOncePerDay("login_" + dayLabel, linkedHashMap);
            }
            // Added after the labelled event, so only login_ALL carries login_days; the
            // install-day count is offset by one, so day 0 reports "1".
            linkedHashMap.put("login_days", "" + (installDays + 1));
            // Now ten entries: login_ALL gets the first seven and login_ALL_1 gets device_type,
            // level and login_days.
            logEventOncePerDay("login_ALL", linkedHashMap);
            // A separate persistent flag makes daily_new_user a one-time EventTracker event, even
            // though this block runs daily.
            if (ScreenUtils.isNewUser() && !SpUtils.getBoolean("autopilot_log_daily_new_user")) {
                EventTracker.logEvent("daily_new_user");
                SpUtils.putBoolean("autopilot_log_daily_new_user", true);
            }
        }
    }

    /**
     * Single-parameter event; the level is sent as its decimal string.
     */
    public static void logLevel(final int level) {
        final LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<>();
        linkedHashMap.put("total_level", String.valueOf(level));
        logEventParams("level", linkedHashMap);
    }

    /**
     * For types 1 to 3 this sends two FB_entrance_click analytics events, one with the success
     * label and one with a jump_type of label plus track, e.g. type 2 and track "top" give
     * "fan_top", then a RecordLogger event with the label. Any other type returns before sending
     * anything.
     */
    public static void logFbEntranceJump(final int entranceType, final String track) {
        try {
            final JSONObject jsonObject = new JSONObject();
            String success;
            switch (entranceType) {
                case 1: {
                    logEvent("FB_entrance_click", new String[] { "success", "bonus" });
                    logEvent("FB_entrance_click", new String[] { "jump_type", "bonus_" + track });
                    success = "bonus";
                    break;
                }
                case 2: {
                    logEvent("FB_entrance_click", new String[] { "success", "fan" });
                    logEvent("FB_entrance_click", new String[] { "jump_type", "fan_" + track });
                    success = "fan";
                    break;
                }
                case 3: {
                    logEvent("FB_entrance_click", new String[] { "success", "group" });
                    logEvent("FB_entrance_click", new String[] { "jump_type", "group_" + track });
                    success = "group";
                    break;
                }
                default: {
                    return;
                }
            }
            // An exception from here on is swallowed; by then the two analytics events have
            // already gone out, so only the RecordLogger event is lost.
            jsonObject.put("success", success);
            logEventWithCommonParams("FB_entrance_click", jsonObject);
        } catch (Exception ex) {
        }
    }

    /**
     * The duration comes in from the caller rather than from a stored start time; the per-process
     * flag and logValueOnce limit it to one launch_step_time per process and one
     * first_launch_step_time ever.
     */
    public static void logStep1aTime(final long millis) {
        if (!EventLogger.step1aLogged) {
            final float value = millis;
            logEvent("launch_step_time", new String[] { "step1.a", formatStepTime(value) });
            logValueOnce("first_launch_step_time", "step1.a", formatStepTime(value));
        }
        // Set on every call, so only the first call in a process can log.
        EventLogger.step1aLogged = true;
    }

    /**
     * Both events go through logValueOnce, so each is sent once ever per step number; step 2 uses
     * the flag keys "first_launch_step_timestep1.2" and "launch_step_timestep1.2", and any later
     * value for the same step is dropped.
     */
    public static void logStep1Time(final long millis, final int step) {
        final String paramName = "step1." + step;
        final float value = millis;
        logValueOnce("first_launch_step_time", paramName, formatStepTime(value));
        logValueOnce("launch_step_time", "step1." + step, formatStepTime(value));
    }

    /**
     * Elapsed time is counted in whole four-second units from the last interstitial when one is
     * recorded (positive time), otherwise from app start, and anything above 15 units is reported
     * as ">15".
     */
    public static void logEnterFetchFailed(final long appStartTime, final long lastInterstitialTime) {
        final LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<>();
        final long currentTimeMillis = System.currentTimeMillis();
        String paramName;
        long fourSecondUnits;
        String value;
        if (lastInterstitialTime > 0L) {
            paramName = "time_to_last_intertitial";
            // Integer division truncates: 37 s gives 37000 / 4000 = 9 and the value "9"; 70 s
            // gives 17, which exceeds 15 and becomes ">15".
            fourSecondUnits = (currentTimeMillis - lastInterstitialTime) / 4000L;
            if (fourSecondUnits <= 15L) {
                value = String.valueOf(fourSecondUnits);
            } else {
                value = ">15";
            }
        } else {
            paramName = "time_to_app_start";
            fourSecondUnits = (currentTimeMillis - appStartTime) / 4000L;
            if (fourSecondUnits <= 15L) {
                value = String.valueOf(fourSecondUnits);
            } else {
                value = ">15";
            }
        }
        linkedHashMap.put(paramName, value);
        logEventParams("enter_fetch_failed", linkedHashMap);
    }

    /**
     * Sent directly through AnalyticsLogger with four parameters; is_rate is always the literal
     * "true".
     */
    public static void logSharePageShow(final DrawSource drawSource, final PictureInfo pictureInfo) {
        final Map<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("source", drawSource.getSourceTag());
        hashMap.put("user_type", ScreenUtils.getUserType());
        hashMap.put("pic_classification", getPictureClassification(pictureInfo));
        hashMap.put("is_rate", "true");
        net.vallara.common.analytics.AnalyticsLogger.logEvent("picture_share_page_show", hashMap);
    }

    /**
     * Builds the two-element array that logPictureClickEvents requires: the tag for this unlock
     * and draw source, and the topic id for the draw source.
     */
    public static void logPictureClickTopic(final UnlockSource unlockSource, final DrawSource drawSource) {
        logPictureClickEvents(new String[] { TopicTracker.getTagForEvent(unlockSource, drawSource), TopicTracker.topicIdForPicture(drawSource) });
    }

    /**
     * Sends the labelled per-day enter event when a day label exists, then picture_enter and
     * picture_enter_new_ui, bumps the per-login round count, and sends EventTracker events for
     * home refreshes and the page.
     */
    public static void logPictureEnter(final PictureInfo pictureInfo, final DrawSource drawSource) {
        final int installDays = AppContext.getInstallDays();
        PictureStats.getInstance();
        final String dayLabel = PictureStats.getRewardDayLabel(installDays);
        PictureStats.getInstance();
        final int showTotal = PictureStats.getShowTotal();
        PictureStats.getInstance();
        final int showCountForDay = PictureStats.getShowCountForDay(installDays);
        // "1" for pictures that are not free, "0" for free ones; logPictureComplete encodes the
        // same fact as "true" or "false".
        final String isReward = "" + (!pictureInfo.isFree() ? 1 : 0);
        final String userType = ScreenUtils.isNewUser() ? "new" : "old";
        final String classification = getPictureClassification(pictureInfo);
        // The per-day event names its picture key PictureName, not pic_name as in picture_enter.
        if (!TextUtils.isEmpty(dayLabel)) {
            final Map<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("today_start", String.valueOf(showCountForDay));
            hashMap.put("total_start", String.valueOf(showTotal));
            hashMap.put("PictureName", pictureInfo.getId());
            hashMap.put("source", drawSource.getSourceTag());
            hashMap.put("is_reward", isReward);
            net.vallara.common.analytics.AnalyticsLogger.logEvent("enter_" + dayLabel, hashMap);
        }
        final LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<>();
        linkedHashMap.put("today_start", String.valueOf(showCountForDay));
        linkedHashMap.put("total_start", String.valueOf(showTotal));
        linkedHashMap.put("pic_name", pictureInfo.getId());
        linkedHashMap.put("source", drawSource.getSourceTag());
        linkedHashMap.put("is_reward", isReward);
        linkedHashMap.put("user_type", userType);
        linkedHashMap.put("pic_classification", classification);
        // Seven entries, so logEventParams sends picture_enter as one event without a numbered
        // follow-up.
        logEventParams("picture_enter", linkedHashMap);
        RemoteConfig.isAlwaysOn();
        // The same seven-entry map is sent again under the new-UI event name.
        logEventParams("picture_enter_new_ui", linkedHashMap);
        // The per-login round count later appears as total_start_this_login in every
        // logEventWithCommonParams event.
        RoundStats.incrementRoundCount();
        // For home-refresh entries, first_picture_begin fires only when today's show count reads
        // exactly 1.
        if (drawSource.sourceId == DrawSourceKind.REFRESH_MAIN) {
            EventTracker.logEvent(RemoteConfigKeys.homePictureEnterEvent);
            PictureStats.getInstance();
            if (PictureStats.getShowCountForDay(installDays) == 1) {
                EventTracker.logEvent("first_picture_begin");
            }
        }
        EventTracker.logEvent("picture_page_shown");
    }

    /**
     * Logs the page-show event with the previous picture's RoundLog data, then records this
     * picture in RoundLog and as PictureManager's current picture, so the next click, page show or
     * completion sees it as the last one.
     */
    public static void logPicturePageShow(final PictureInfo pictureInfo, final DrawSource drawSource, final int penCount, final int pictureArea, final int completedArea, final int waitingTime) {
        try {
            final String endStatus = pictureInfo.getState().toString();
            PictureManager.getInstance().setCurrentPicture(pictureInfo);
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("picture_name", pictureInfo.getId());
            jsonObject.put("picture_area", pictureArea);
            jsonObject.put("pen_count", penCount);
            // Premium pictures are reported as "deep_link" whatever the draw source;
            // logPictureComplete, logPictureAbandon and logClickEvent apply the same rule.
            final String source = !pictureInfo.isPremium() ? drawSource.getSourceTag() : "deep_link";
            jsonObject.put("picture_source", source);
            jsonObject.put("waitingTime", waitingTime);
            jsonObject.put("end_status", endStatus);
            jsonObject.put("current_complete_area", completedArea);
            // These reads must happen before the RoundLog setters below, which overwrite the
            // values with this picture's.
            jsonObject.put("picture_object_id_last_enter", RoundLog.getPictureName());
            jsonObject.put("picture_duplicate_id_last_enter", RoundLog.getDuplicatePictureName());
            jsonObject.put("picture_duplicate_version_code_last_enter", RoundLog.getPictureVersion());
            jsonObject.put("picture_source_last_enter", RoundLog.getLastSource());
            // The session-scoped values come from separate RoundLog getters and are reported
            // alongside the values from the last enter.
            final String cachedPictureName = RoundLog.getCachedPictureName();
            final String cachedLastSource = RoundLog.getCachedLastSource();
            final String lastDuplicateName = RoundLog.getLastDuplicateName();
            final int cachedPictureVersion = RoundLog.getCachedPictureVersion();
            jsonObject.put("picture_object_id_last_enter_this_session", cachedPictureName);
            jsonObject.put("picture_duplicate_id_last_enter_this_session", lastDuplicateName);
            jsonObject.put("picture_duplicate_version_code_last_enter_this_session", cachedPictureVersion);
            jsonObject.put("picture_source_last_enter_this_session", cachedLastSource);
            logEventWithCommonParams("picture_page_show", jsonObject);
            // Stored only after a successful send; if any put above throws, the catch skips these
            // updates and RoundLog keeps the older picture.
            RoundLog.setPictureLevel(pictureInfo.getCount());
            RoundLog.setPictureName(pictureInfo.getId());
            RoundLog.setDuplicatePictureName(pictureInfo.getTitle());
            RoundLog.setPictureVersion(pictureInfo.getType());
            RoundLog.setLastSource(source);
        } catch (Exception ex) {
        }
    }

    /**
     * Reports completion to the new-user funnel, EventTracker, TopicTracker, the labelled per-day
     * events, picture_complete through both AnalyticsLogger and RecordLogger, and for gallery
     * sources the home-topic events. RoundLog's round counters are merged into the JSON event and
     * then reset.
     */
    public static void logPictureComplete(final PictureInfo pictureInfo, final PaintModel paintModel, final DrawSource drawSource) {
        final long roundSeconds = RoundLog.getRoundSeconds();
        // Step 12.0 applies to every new user; 3.9 is added only when PictureStats reports exactly
        // one prior entry state through hasEnteredOnce.
        logStepToNewUsers("12.0");
        PictureStats.getInstance();
        if (PictureStats.hasEnteredOnce()) {
            logStepToNewUsers("3.9");
        }
        EventTracker.logValue("painting_time", roundSeconds);
        final String topicIdForPicture = TopicTracker.topicIdForPicture(drawSource);
        final String tagForEvent = TopicTracker.getTagForEvent(pictureInfo.getSource(), drawSource);
        // The same topic id and tag pair feeds both the count and the duration report; the seconds
        // are cast to int.
        TopicTracker.reportPictureCompleteCount(new String[] { topicIdForPicture, tagForEvent });
        TopicTracker.reportPictureCompleteTime((int) roundSeconds, new String[] { topicIdForPicture, tagForEvent });
        final int installDays = AppContext.getInstallDays();
        final BombStore bombStore = new BombStore();
        final BucketCounter bucketStore = new BucketCounter();
        PictureStats.getInstance();
        final int completeCount = PictureStats.getCompleteCount();
        // Only a lifetime completion count of exactly 1 triggers first_picture_complete.
        if (completeCount == 1) {
            EventTracker.logEvent("first_picture_complete");
        }
        final LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<String, String>();
        PictureStats.getInstance();
        linkedHashMap.put("today_complete", "" + PictureStats.getCompleteCountForDay(installDays));
        linkedHashMap.put("total_complete", String.valueOf(completeCount));
        linkedHashMap.put("pic_name", pictureInfo.getId());
        linkedHashMap.put("is_reward", "" + !pictureInfo.isFree());
        // Reported as "0" while tools remain and "1" once the total is zero or less; paint is read
        // from the bucket-count preference file, defaulting to 0, i.e. run out.
        linkedHashMap.put("is_boom_run_out", (BombStore.getTotalBombCount() > 0) ? "0" : "1");
        linkedHashMap.put("is_paint_run_out", (SpUtils.getIntInFile("picture_bucket_count_file", "total_bucket_count_key", 0) > 0) ? "0" : "1");
        final Map<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("boom_extra", "" + ToolStats.getBoomExtra());
        hashMap.put("paint_extra", "" + ToolStats.getPaintExtra());
        hashMap.put("library", drawSource.getSourceTag());
        PictureStats.getInstance();
        final String dayLabel = PictureStats.getRewardDayLabel(installDays);
        if (!TextUtils.isEmpty(dayLabel)) {
            // Copied into a plain HashMap holding the six entries added so far, before the extra
            // fields below are appended.
            net.vallara.common.analytics.AnalyticsLogger.logEvent("complete_" + dayLabel, new HashMap<String, String>(linkedHashMap));
            net.vallara.common.analytics.AnalyticsLogger.logEvent("complete_tool_extra_" + dayLabel, hashMap);
            // Only on day label "1" does the seven-entry new-UI event go out as one logEventParams
            // call.
            if (dayLabel.equals("1")) {
                RemoteConfig.isAlwaysOn();
                final LinkedHashMap<String, String> newUiParams = new LinkedHashMap<String, String>();
                newUiParams.put("today_complete", linkedHashMap.get("today_complete"));
                newUiParams.put("total_complete", linkedHashMap.get("total_complete"));
                newUiParams.put("pic_name", linkedHashMap.get("pic_name"));
                newUiParams.put("is_reward", linkedHashMap.get("is_reward"));
                newUiParams.put("boom_extra", hashMap.get("boom_extra"));
                newUiParams.put("source", drawSource.getSourceTag());
                newUiParams.put("paint_extra", hashMap.get("paint_extra"));
                logEventParams("complete_1_new_ui", newUiParams);
            }
        }
        // With these seven the map holds thirteen entries, so picture_complete is split into
        // picture_complete with the first seven and picture_complete_1 with the remaining six.
        linkedHashMap.put("boom_extra", "" + ToolStats.getBoomExtra());
        linkedHashMap.put("paint_extra", "" + ToolStats.getPaintExtra());
        linkedHashMap.put("source", drawSource.getSourceTag());
        linkedHashMap.put("user_type", ScreenUtils.isNewUser() ? "new" : "old");
        linkedHashMap.put("pic_classification", getPictureClassification(pictureInfo));
        linkedHashMap.put("is_today_new", pictureInfo.isFinished() ? "today_new_picture" : "old_picture");
        linkedHashMap.put("pic_level", "" + pictureInfo.getCount());
        EventTracker.logEvent("picture_complete");
        logEventParams("picture_complete", linkedHashMap);
        PictureManager.getInstance().setCurrentPicture(pictureInfo);
        try {
            final String pictureSource = !pictureInfo.isPremium() ? drawSource.getSourceTag() : "deep_link";
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("object_id", pictureInfo.getId());
            jsonObject.put("duplicate_id", pictureInfo.getTitle());
            jsonObject.put("duplicate_version_code", pictureInfo.getType());
            jsonObject.put("picture_source", pictureSource);
            jsonObject.put("picture_area", paintModel.getPictureArea());
            jsonObject.put("duration", roundSeconds);
            jsonObject.put("current_complete_area", paintModel.getCompletedArea());
            jsonObject.put("picture_status", pictureInfo.getState().toString());
            jsonObject.put("picture_level", pictureInfo.getCount());
            jsonObject.put("pen_count", paintModel.getColorRegions().size());
            jsonObject.put("method", pictureInfo.getThumbnailPath());
            jsonObject.put("base", pictureInfo.getImagePath());
            jsonObject.put("get_type", pictureInfo.getSource());
            // mergeJson combines the picture details with RoundLog's round counters; the reset
            // after it clears them for the next round and is skipped if anything in this block
            // throws.
            logEventWithCommonParams("picture_complete", JsonUtils.mergeJson(jsonObject, RoundLog.toJson()));
            RoundLog.resetRoundStats();
        } catch (Exception ex) {
        }
        EventCenter.removeObserver(bombStore.bombObserver);
        EventCenter.removeObserver(bucketStore.bucketObserver);
        // Home-topic events apply only to pictures opened from the full gallery or a gallery
        // category.
        if (drawSource.sourceId == DrawSourceKind.GALLERY_ALL || drawSource.sourceId == DrawSourceKind.GALLERY_CATEGORY) {
            EventTracker.getInstance();
            EventTracker.logTopicEvent(RemoteConfigKeys.homeTopic, "home_picture_complete", EventScope.LifeTime);
            final long roundSeconds2 = RoundLog.getRoundSeconds();
            EventTracker.getInstance();
            EventTracker.logTopicValue(RemoteConfigKeys.homeTopic, "homepicture_complete_time", roundSeconds2, EventScope.LifeTime);
            if (pictureInfo.isNew()) {
                EventTracker.getInstance();
                EventTracker.logTopicEvent(RemoteConfigKeys.homeTopic, "new_picture_complete", EventScope.LifeTime);
            }
            PictureStats.getInstance();
            final int completeCountForDay = PictureStats.getCompleteCountForDay(AppContext.getInstallDays());
            // Daily completion counts up to 3 yield "complete_1" to "complete_3"; higher counts
            // send nothing here.
            if (completeCountForDay <= 3) {
                EventTracker.getInstance();
                EventTracker.logTopicEvent(RemoteConfigKeys.homeTopic, "complete_" + completeCountForDay, EventScope.LifeTime);
            }
        }
    }

    /**
     * A null or empty message is dropped; otherwise it goes out under the names held in the two
     * public static fields.
     */
    public static void logException(final String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        final Map<String, String> hashMap = new HashMap<String, String>();
        hashMap.put(EventLogger.errorParamKey, message);
        net.vallara.common.analytics.AnalyticsLogger.logEvent(EventLogger.exceptionEventName, hashMap);
    }

    /**
     * One-entry map whose key is the caller's key and whose value is the decimal string of the
     * number.
     */
    public static void logNetwork(final String key, final int value) {
        final LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<String, String>();
        linkedHashMap.put(key, String.valueOf(value));
        logEventParams("CGNetwork", linkedHashMap);
    }

    /**
     * "Yes" only when the two placement strings are equal by String.equals.
     */
    public static void logAdPlacement(final String wantedPlacement, final String gotPlacement) {
        final LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<String, String>();
        linkedHashMap.put("placement_matched", wantedPlacement.equals(gotPlacement) ? "Yes" : "No");
        linkedHashMap.put("placement_want", wantedPlacement);
        linkedHashMap.put("placement_got", gotPlacement);
        logEventParams("PixelAds", linkedHashMap);
    }

    /**
     * Generic one-parameter helper; an empty event name is dropped by logEventParams.
     */
    public static void logSingleParamEvent(final String eventName, final String key, final String value) {
        final LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<>();
        linkedHashMap.put(key, value);
        logEventParams(eventName, linkedHashMap);
    }

    /**
     * Adds player level, lifetime and today completion counts, lifetime and today start counts and
     * the per-login round count to the caller's object, so the caller's JSONObject is modified in
     * place. The result goes to RecordLogger, where no seven-parameter split applies. A null
     * object sends nothing, and a JSONException drops the whole event.
     */
    public static void logEventWithCommonParams(final String eventName, final JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        try {
            final int installDays = AppContext.getInstallDays();
            jsonObject.put("n_player_level", UserLevel.getUserLevel());
            PictureStats.getInstance();
            jsonObject.put("n_total_complete", PictureStats.getCompleteCount());
            PictureStats.getInstance();
            jsonObject.put("n_today_complete", PictureStats.getCompleteCountForDay(installDays));
            PictureStats.getInstance();
            jsonObject.put("total_start", PictureStats.getShowTotal());
            jsonObject.put("total_start_this_login", RoundStats.getRoundCount());
            PictureStats.getInstance();
            jsonObject.put("today_start", PictureStats.getShowCountForDay(installDays));
            if (ScreenUtils.isNewUser()) {
                // The deep-link flag is added only for new users, read from its own preference
                // file with a default of false.
                jsonObject.put("is_deeplink_user", SpUtils.getBooleanInFile("deep_link_file", "isDeepLingUser", false));
            }
            RecordLogger.log(eventName, jsonObject);
        } catch (JSONException ex) {
        }
    }

    /**
     * Takes alternating keys and values; an odd count sends nothing. ("a", "1", "b", "2") becomes
     * {a=1, b=2} in order, and a repeated key keeps its last value in the first key position.
     */
    public static void logEvent(final String eventName, final String... keyValues) {
        if (keyValues.length % 2 != 0) {
            return;
        }
        final LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            linkedHashMap.put(keyValues[i], keyValues[i + 1]);
        }
        logEventParams(eventName, linkedHashMap);
    }

    /**
     * Writes five keys per picture, suffixed by list index (picture_name_0, method_0, base_0,
     * get_type_0, is_obtained_0 and so on), so three pictures give fifteen keys plus the common
     * counters.
     */
    public static void logCompleteRecord(final List<PictureInfo> pictures) {
        final JSONObject jsonObject = new JSONObject();
        JSONObject jsonObject2 = jsonObject;
        try {
            for (int i = 0; i < pictures.size(); ++i) {
                jsonObject2.put("picture_name_" + i, pictures.get(i).getId());
                jsonObject.put("method_" + i, pictures.get(i).getThumbnailPath());
                jsonObject.put("base_" + i, pictures.get(i).getImagePath());
                jsonObject.put("get_type_" + i, pictures.get(i).getSource());
                jsonObject.put("is_obtained_" + i, pictures.get(i).isShared());
            }
        }
        catch (Exception ex) {}
        finally {
            // The finally block sends whatever was added before any exception; an empty list still
            // sends an event with just the common counters.
            logEventWithCommonParams("complete_rec", jsonObject2);
        }
    }

    /**
     * The flag is sent as the string "true" or "false" through a three-argument AnalyticsLogger
     * call.
     */
    public static void logRecommendSource(final boolean remote) {
        AnalyticsLogger.logEvent("Autopilot", "recommend_remote_or_local", String.valueOf(remote));
    }

    /**
     * A cancel sends only the "cancel" value and returns; a rating sends the star count as a
     * string and then the EventTracker rating event.
     */
    public static void logRatePageClick(final boolean cancelled, final int stars) {
        if (cancelled) {
            logEvent("Rate_page_click", new String[] { "rate_page", "cancel" });
            return;
        }
        logEvent("Rate_page_click", new String[] { "rate_page", String.valueOf(stars) });
        EventTracker.logEvent("5_start_rate");
    }

    /**
     * Runs only when the abandon flag is true and the picture is not finished; otherwise nothing
     * is logged. It mirrors logPictureComplete's reporting for abandoned rounds, including merging
     * and then resetting RoundLog's counters.
     */
    public static void logPictureAbandon(final boolean abandoned, final PictureInfo pictureInfo, final PaintModel paintModel, final DrawSource drawSource) {
        if (!abandoned || pictureInfo.isFinished()) {
            return;
        }
        final long roundSeconds = RoundLog.getRoundSeconds();
        EventTracker.logValue("painting_time", roundSeconds);
        final String topicIdForPicture = TopicTracker.topicIdForPicture(drawSource);
        final String tagForEvent = TopicTracker.getTagForEvent(pictureInfo.getSource(), drawSource);
        TopicTracker.reportPictureAbandonCount(new String[] { topicIdForPicture, tagForEvent });
        TopicTracker.reportPictureAbandonTime((int) roundSeconds, new String[] { topicIdForPicture, tagForEvent });
        final Map<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("pic_name", pictureInfo.getId());
        PictureStats.getInstance();
        final int completeCount = PictureStats.getCompleteCount();
        hashMap.put("total_complete", String.valueOf(completeCount));
        final int installDays = AppContext.getInstallDays();
        PictureStats.getInstance();
        final String dayLabel = PictureStats.getRewardDayLabel(installDays);
        if (!TextUtils.isEmpty(dayLabel)) {
            // The labelled per-day event carries only pic_name and total_complete.
            net.vallara.common.analytics.AnalyticsLogger.logEvent("abandon_" + dayLabel, hashMap);
        }
        final String userType = ScreenUtils.getUserType();
        final LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<String, String>();
        linkedHashMap.put("source", drawSource.getSourceTag());
        linkedHashMap.put("user_type", userType);
        linkedHashMap.put("pic_classification", getPictureClassification(pictureInfo));
        linkedHashMap.put("pic_name", pictureInfo.getId());
        linkedHashMap.put("is_finish", (pictureInfo.isFinished() ? "true" : "false") + "");
        linkedHashMap.put("total_complete_quit", String.valueOf(completeCount));
        // Six entries, so picture_abandon goes out as a single event.
        logEventParams("picture_abandon", linkedHashMap);
        PictureManager.getInstance().setCurrentPicture(pictureInfo);
        final JSONObject jsonObject = new JSONObject();
        try {
            final String pictureSource = !pictureInfo.isPremium() ? drawSource.getSourceTag() : "deep_link";
            jsonObject.put("object_id", pictureInfo.getId());
            jsonObject.put("duplicate_id", pictureInfo.getTitle());
            jsonObject.put("duplicate_version_code", pictureInfo.getType());
            jsonObject.put("picture_source", pictureSource);
            jsonObject.put("picture_level", pictureInfo.getCount());
            jsonObject.put("picture_status", pictureInfo.getState().toString());
            jsonObject.put("duration", roundSeconds);
            jsonObject.put("current_complete_area", paintModel.getCompletedArea());
            jsonObject.put("picture_area", paintModel.getPictureArea());
            jsonObject.put("pen_count", paintModel.getColorRegions().size());
            jsonObject.put("method", pictureInfo.getThumbnailPath());
            jsonObject.put("base", pictureInfo.getImagePath());
            jsonObject.put("get_type", pictureInfo.getSource());
            logEventWithCommonParams("picture_abandon", JsonUtils.mergeJson(jsonObject, RoundLog.toJson()));
            RoundLog.resetRoundStats();
        } catch (Exception ex) {
        }
        // Gallery-only home-topic events; unlike completion, abandon has no per-day count event.
        if (drawSource.sourceId == DrawSourceKind.GALLERY_ALL || drawSource.sourceId == DrawSourceKind.GALLERY_CATEGORY) {
            EventTracker.getInstance();
            EventTracker.logTopicEvent(RemoteConfigKeys.homeTopic, "home_picture_abandon", EventScope.LifeTime);
            final long roundSeconds2 = RoundLog.getRoundSeconds();
            EventTracker.getInstance();
            EventTracker.logTopicValue(RemoteConfigKeys.homeTopic, "homepicture_abandon_time", roundSeconds2, EventScope.LifeTime);
            if (pictureInfo.isNew()) {
                EventTracker.getInstance();
                EventTracker.logTopicEvent(RemoteConfigKeys.homeTopic, "new_picture_abandon", EventScope.LifeTime);
            }
        }
    }

    /**
     * Cancel and submit share one event name; the submit form adds the chosen option as a second
     * parameter pair.
     */
    public static void logFeedbackPage(final boolean cancelled, final String choice) {
        if (cancelled) {
            logEvent("feedback_page", new String[] { "feedback_page", "cancel" });
        }
        else {
            logEvent("feedback_page", new String[] { "feedback_page", "submit", "feedback_choose", choice });
        }
    }

    /**
     * Sends a timing event whose parameter key is the outcome and whose value is the bucketed
     * duration since onFolderSyncStart. In the first session since installation it also sends a
     * sync_result event under the same event name.
     */
    public static void logFolderSync(final boolean timedOut, final boolean success, final boolean upToDate) {
        final String timingEvent = "CGFolderSync";
        final float elapsedMillis = (float)(System.currentTimeMillis() - EventLogger.folderSyncStartTime);
        final HashMap<String, String> hashMap = new HashMap<String, String>();
        String timingResult;
        // Failure wins over up-to-date: upToDate only matters when success is true.
        if (success) {
            if (upToDate) {
                timingResult = "up_to_date";
            }
            else {
                timingResult = "download_succeed";
            }
        }
        else {
            timingResult = "download_failed";
        }
        // The outcome name is the key and the duration the value: 4200 ms becomes 4.2 seconds,
        // which formatBuckets labels against edges 0 to 10.
        hashMap.put(timingResult, ScreenUtils.formatBuckets(elapsedMillis / 1000.0f, new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }));
        net.vallara.common.analytics.AnalyticsLogger.logEvent(timingEvent, hashMap);
        if (com.tormerio.app.utils.AppVersion.isFirstSessionSinceInstallation()) {
            String resultEvent = "CGFolderSync";
            final HashMap<String, String> resultParams = new HashMap<String, String>();
            String syncResult;
            // The second event is only built in the first session since installation. Having no
            // network outranks every other outcome.
            if (!com.talsaria.network.NetworkState.isAvailable()) {
                syncResult = "no_network";
            }
            else if (timedOut) {
                // With a timeout the up-to-date flag is ignored, so an up-to-date sync that timed
                // out is still reported as succeed_timeout or failed_timeout.
                if (success) {
                    syncResult = "succeed_timeout";
                }
                else {
                    syncResult = "failed_timeout";
                }
            }
            else {
                if (upToDate) {
                    // An in-time up-to-date sync ends the method here, so no sync_result event is
                    // sent for it.
                    return;
                }
                if (success) {
                    syncResult = "succeed_intime";
                }
                else {
                    syncResult = "failed_intime";
                }
            }
            resultParams.put("sync_result", syncResult);
            net.vallara.common.analytics.AnalyticsLogger.logEvent(resultEvent, resultParams);
        }
    }

    /**
     * Reads exactly the first two elements, so callers must pass at least two and any extra are
     * ignored; an empty id is skipped, so one valid id still gets its topic event.
     */
    public static void logPictureClickEvents(String... topicIds) {
        for (int i = 0; i < 2; ++i) {
            final String topicId = topicIds[i];
            if (!TextUtils.isEmpty(topicId)) {
                EventTracker.getInstance();
                EventTracker.logTopicEvent(topicId, "picture_click", EventScope.LifeTime);
            }
        }
    }

    /**
     * Returns true when it logged. The timestamp is written after logging, in milliseconds, under
     * the event name; isEventLoggedToday compares it with now.
     */
    private static boolean logEventOncePerDay(final String eventName, final LinkedHashMap<String, String> linkedHashMap) {
        if (!isEventLoggedToday(eventName)) {
            logEventParams(eventName, linkedHashMap);
            SpUtils.putLongInFile("flurry_log_time_file", eventName, new Date().getTime());
            return true;
        }
        return false;
    }

    /**
     * Drains the session's recorded picture impressions into one JSON array. Each record must have
     * "id" and "source"; ids that PictureManager cannot resolve are skipped.
     */
    public static void logPictureShow() {
        final List<Map<String, String>> list = RoundStats.getEventRecords();
        if (list != null && list.size() != 0) {
            final JSONObject jsonObject = new JSONObject();
            final JSONArray jsonArray = new JSONArray();
            try {
                for (int i = 0; i < list.size(); ++i) {
                    final JSONObject item = new JSONObject();
                    final String id = list.get(i).get("id");
                    final PictureInfo picture = PictureManager.getInstance().getPicture(id);
                    if (picture == null) {
                        continue;
                    }
                    item.put("object_id", id);
                    item.put("duplicate_id", picture.getTitle());
                    item.put("duplicate_version_code", picture.getType());
                    item.put("get_type", picture.getSource());
                    item.put("picture_source", list.get(i).get("source"));
                    item.put("method", picture.getThumbnailPath());
                    jsonArray.put(item);
                }
                // The array goes under one key; a JSONException is printed and the event is still
                // sent without it.
                jsonObject.put("picture_show", jsonArray);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            logEventWithCommonParams("picture_show", jsonObject);
            // Cleared only after sending; a null or empty record list sends nothing and leaves the
            // records untouched.
            RoundStats.clearEventRecords();
        }
    }

    /**
     * One parameter holding the caller's integer as a decimal string.
     */
    public static void logSession(final int coldStart) {
        final LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<String, String>();
        linkedHashMap.put("coldStart", String.valueOf(coldStart));
        logEventParams("Session", linkedHashMap);
    }

    /**
     * Types 1 to 3 map to a prefix joined with the message, e.g. type 2 and "top" give "fan_top";
     * other types return without logging.
     */
    public static void logFbEntranceType(final int entranceType, final String message) {
        try {
            final JSONObject jsonObject = new JSONObject();
            String prefix;
            switch (entranceType) {
                case 1: {
                    prefix = "bonus_";
                    break;
                }
                case 2: {
                    prefix = "fan_";
                    break;
                }
                case 3: {
                    prefix = "group_";
                    break;
                }
                default: {
                    return;
                }
            }
            jsonObject.put("type", prefix + message);
            logEventWithCommonParams("FB_entrance_click", jsonObject);
        } catch (Exception ex) {
        }
    }

    /**
     * Whole-second bands from "0-1" to "5-6", e.g. 2500 ms gives "2-3". Six seconds or more gives
     * ">6", and so does a negative difference, because it matches none of the bands.
     */
    public static void logThumbnailDownloadTime(final long start) {
        final long elapsedMillis = System.currentTimeMillis() - start;
        logEvent("Thumbnail_download_time", new String[] { "download_time",
                elapsedMillis >= 0L && elapsedMillis < 1000L ? "0-1"
                : elapsedMillis >= 1000L && elapsedMillis < 2000L ? "1-2"
                : elapsedMillis >= 2000L && elapsedMillis < 3000L ? "2-3"
                : elapsedMillis >= 3000L && elapsedMillis < 4000L ? "3-4"
                : elapsedMillis >= 4000L && elapsedMillis < 5000L ? "4-5" : elapsedMillis >= 5000L && elapsedMillis < 6000L ? "5-6" : ">6" });
    }

    /**
     * Map-based variant sent through logEventParams, separate from the JSON picture_page_show that
     * logPicturePageShow sends through RecordLogger.
     */
    public static void logPicturePageShowBasic(final PictureInfo pictureInfo, final DrawSource drawSource) {
        final LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<String, String>();
        linkedHashMap.put("pic_name", pictureInfo.getId());
        linkedHashMap.put("source", drawSource.getSourceTag());
        logEventParams("picture_page_show", linkedHashMap);
    }

    /**
     * Read-then-write counter in the sandbox preference file; each suffix gets its own key,
     * starting from 0.
     */
    public static void countWrongPaint(final String keySuffix) {
        final int count = SpUtils.getIntInFile("SandBox_Autopolit", "wrong_paint_num" + keySuffix, 0) + 1;
        SpUtils.putIntInFile("SandBox_Autopolit", "wrong_paint_num" + keySuffix, count);
    }

    /**
     * The conversion value joins the previous and current pages, e.g. "home" and "detail" give
     * "home-detail"; it is omitted when previousPage is null or empty.
     */
    public static void logPageConversion(final String page, final String previousPage) {
        final LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<String, String>();
        linkedHashMap.put("page", page);
        if (!TextUtils.isEmpty(previousPage)) {
            linkedHashMap.put("conversion", previousPage + "-" + page);
        }
        logEventParams("Page_Conversion", linkedHashMap);
    }

    /**
     * The flag key is the event name followed by the parameter name, e.g. "first_launch_step_time"
     * plus "step1" gives "first_launch_step_timestep1". The value is not part of the key, so the
     * first value sent wins for good.
     */
    private static void logValueOnce(final String eventName, final String paramName, final String value) {
        final StringBuilder readKeyBuilder = new StringBuilder();
        readKeyBuilder.append(eventName);
        readKeyBuilder.append(paramName);
        if (!SpUtils.getBooleanInFile("flurry_log_value_only_once_file", readKeyBuilder.toString(), false)) {
            final StringBuilder writeKeyBuilder = new StringBuilder();
            writeKeyBuilder.append(eventName);
            writeKeyBuilder.append(paramName);
            // The flag is written before logging, so a failure inside logEvent still counts as
            // sent.
            SpUtils.putBooleanInFile("flurry_log_value_only_once_file", writeKeyBuilder.toString(), true);
            logEvent(eventName, new String[] { paramName, value });
        }
    }

    // Events with more than 7 parameters are split into several events of at most 7 parameters each
    private static void logEventParams(final String eventName, final LinkedHashMap<String, String> map) {
        // A null or empty event name or an empty map sends nothing.
        if (!TextUtils.isEmpty(eventName) && map != null && map.size() != 0) {
            // Works on a copy, so the caller may keep adding to its map without changing what is
            // sent here.
            final LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<>(map);
            if (linkedHashMap.size() <= 7) {
                net.vallara.common.analytics.AnalyticsLogger.logEvent(eventName, linkedHashMap);
                return;
            }
            // Each chunk is a plain HashMap, so order within a chunk is lost, but which entries
            // fall into which chunk follows the insertion order of the copy.
            Map<String, String> hashMap = new HashMap<String, String>();
            int count = 0;
            int part = 0;
            for (final Map.Entry<String, String> entry : linkedHashMap.entrySet()) {
                hashMap.put(entry.getKey(), entry.getValue());
                // With 16 entries the first seven go under the plain name, the next seven under
                // name_1, and the last two under name_2 from the block below.
                if (++count >= 7) {
                    if (part == 0) {
                        net.vallara.common.analytics.AnalyticsLogger.logEvent(eventName, hashMap);
                    } else {
                        net.vallara.common.analytics.AnalyticsLogger.logEvent(eventName + "_" + part, hashMap);
                    }
                    ++part;
                    hashMap = new HashMap<String, String>();
                    count = 0;
                }
            }
            // Sends the leftover entries under the next numbered name; when the size is a multiple
            // of seven, e.g. 14, the last chunk has already gone out and this block sends nothing.
            if (hashMap.size() != 0) {
                net.vallara.common.analytics.AnalyticsLogger.logEvent(part != 0 ? eventName + "_" + part : eventName, hashMap);
            }
        }
    }

    /**
     * The flag key is the event name plus the JSON text, e.g. new_user_step followed by
     * {"step":"home"}, so each distinct payload is sent once ever. The flag is written before
     * logEventWithCommonParams adds its counters, which keeps those counters out of the key.
     */
    private static void logJsonOnce(final String eventName, final JSONObject jsonObject) {
        final StringBuilder readKeyBuilder = new StringBuilder();
        readKeyBuilder.append(eventName);
        readKeyBuilder.append(jsonObject.toString());
        final String readKey = readKeyBuilder.toString();
        if (!SpUtils.getBooleanInFile(EventLogger.eventLogFile, readKey, false)) {
            final StringBuilder writeKeyBuilder = new StringBuilder();
            writeKeyBuilder.append(eventName);
            writeKeyBuilder.append(jsonObject.toString());
            SpUtils.putBooleanInFile(EventLogger.eventLogFile, writeKeyBuilder.toString(), true);
            logEventWithCommonParams(eventName, jsonObject);
        }
    }

    /**
     * The launch count comes from AppContext, and logNewUserStep adds its own never-entered and
     * once-ever checks, so even repeated first-launch shows send "home" at most once.
     */
    public static void logHomeShown(final boolean leavingApp) {
        // Only the first home show, with a zero show count and leavingApp false, is reported as a new-user
        // step.
        if (!leavingApp && AppContext.getLaunchCount() == 0) {
            logNewUserStep("home");
        }
    }

    /**
     * Keys only on the event name, so the first call's parameters are the only ones ever sent;
     * returns true when it logged.
     */
    private static boolean logEventOnce(final String eventName, final String... keyValues) {
        if (!SpUtils.getBooleanInFile("flurry_log_only_once_file", eventName, false)) {
            logEvent(eventName, keyValues);
            SpUtils.putBooleanInFile("flurry_log_only_once_file", eventName, true);
            return true;
        }
        return false;
    }

    /**
     * Converts milliseconds to fractional seconds, e.g. 2500 ms to 2.5, and labels them against
     * edges from 0 to 60 joined with "~".
     */
    private static String formatSeconds(final long millis) {
        return ScreenUtils.formatRange(millis / 1000.0f, new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 15, 20, 30, 60 }, "~");
    }

    public static void logImageSequence() {
        // The flag defaults to true, so the first call logs and flips it to false, making the
        // EventTracker event a one-time event.
        if (SpUtils.getBooleanInFile("SandBox_Autopolit", "image_sequence_1_lifetime", true)) {
            EventTracker.logEvent("image_sequence_1_lifetime");
            SpUtils.putBooleanInFile("SandBox_Autopolit", "image_sequence_1_lifetime", false);
        }
    }

    /**
     * Pages 0 and 1 also send EventTracker events, page 2 only the analytics event, and any other
     * value sends nothing.
     */
    public static void logRateAlertPageShow(final int page) {
        String pageKey;
        switch (page) {
            case 0: {
                pageKey = "rate_page";
                EventTracker.logEvent("app_rate_page_show");
                break;
            }
            case 1: {
                pageKey = "5_stars_page";
                EventTracker.logEvent("5_start_page_show");
                break;
            }
            case 2: {
                pageKey = "feedback_page";
                break;
            }
            default: {
                pageKey = null;
                break;
            }
        }
        if (pageKey != null) {
            logEvent("Rate_alert_page_show", new String[] { pageKey, "1" });
        }
    }

    public static void logPicturePrepared(final PictureInfo pictureInfo, final DrawSource drawSource) {
        final LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<String, String>();
        linkedHashMap.put("pic_name", pictureInfo.getId());
        linkedHashMap.put("source", drawSource.getSourceTag());
        logEventParams("picture_prepared", linkedHashMap);
    }

    /**
     * Requires the new-user check and a per-step flag in the sandbox file, so each step string is
     * sent once ever.
     */
    public static void logSandboxLossOfNewUsers(final String step) {
        if (ScreenUtils.isNewUser() && !SpUtils.getBooleanInFile("SandBox_Autopolit", "sandbox_loss_of_new_users" + step, false)) {
            final Map<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("step", step);
            net.vallara.common.analytics.AnalyticsLogger.logEvent("sandbox_loss_of_new_users", hashMap);
            SpUtils.putBooleanInFile("SandBox_Autopolit", "sandbox_loss_of_new_users" + step, true);
        }
    }

    /**
     * Sent straight through AnalyticsLogger, bypassing logEventParams and its empty-name and
     * empty-map checks.
     */
    public static void logSettings(final String key, final String value) {
        final LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<String, String>();
        linkedHashMap.put(key, value);
        AnalyticsLogger.logEvent("Settings", linkedHashMap);
    }

    /**
     * Only for exits without changes; the wait time counts from the last logClickEvent stamp.
     */
    public static void logWaitExit(final boolean hasChanges) {
        if (!hasChanges) {
            logEvent("wait_exit", new String[] { "wait_exit", "wait_exit" });
            logEvent("enter_waiting_time", new String[] { "wait_time", formatSeconds(System.currentTimeMillis() - EventLogger.pictureEnterStartTime) });
        }
    }

    /**
     * The flag key is the event name plus only the first key and value, e.g. "new_user" + "step" +
     * "1.0" gives "new_userstep1.0". At least two elements are required, and any further pairs do
     * not affect the key.
     */
    private static boolean logParamsOnce(final String eventName, final String... keyValues) {
        final StringBuilder keyBuilder = new StringBuilder(eventName);
        for (int i = 0; i < 2; ++i) {
            keyBuilder.append(keyValues[i]);
        }
        final String key = keyBuilder.toString();
        if (!SpUtils.getBooleanInFile("flurry_log_param_only_once_file", key, false)) {
            logEvent(eventName, keyValues);
            SpUtils.putBooleanInFile("flurry_log_param_only_once_file", key, true);
            return true;
        }
        return false;
    }

    /**
     * Times the interval since the previous interstitial or, when none is recorded (0), since the
     * ad fetch, then makes now the new reference point.
     */
    public static void logInterstitialTime() {
        final long currentTimeMillis = System.currentTimeMillis();
        String paramName;
        long since;
        if (AdManager.lastInterstitialTime == 0L) {
            paramName = "fetch_time";
            since = AdManager.fetchTime;
        } else {
            paramName = "will_time";
            since = AdManager.lastInterstitialTime;
        }
        final long elapsedMillis = currentTimeMillis - since;
        final int[] edges = { 0, 1, 3, 5, 10, 30, 60, 120, 300, 600 };
        // Seconds are truncated to an int before bucketing: 45900 ms gives 45, labelled against
        // edges 0 to 600 joined with "-".
        final String value = ScreenUtils.formatRange((int) (elapsedMillis / 1000L), edges, "-");
        final LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<String, String>();
        linkedHashMap.put(paramName, value);
        logEventParams("CGInterstitial", linkedHashMap);
        // Overwrites the shared AdManager field, so the next call measures from here and uses
        // "will_time".
        AdManager.lastInterstitialTime = System.currentTimeMillis();
    }

    /**
     * Types 1 to 3 send an analytics event and a topic event; any other type still sends
     * FB_entrance_show through RecordLogger, with only the common counters and no type.
     */
    public static void logFbEntranceShow(final int entranceType) {
        try {
            final JSONObject jsonObject = new JSONObject();
            switch (entranceType) {
                case 1: {
                    jsonObject.put("type", "bonus");
                    logEvent("FB_entrance_show", new String[] { "type", "bonus" });
                    EventTracker.getInstance();
                    EventTracker.logTopicEvent(RemoteConfigKeys.fbTopic, RemoteConfigKeys.bonusFbShowKey, EventScope.LifeTime);
                    break;
                }
                case 2: {
                    jsonObject.put("type", "fan");
                    logEvent("FB_entrance_show", new String[] { "type", "fan" });
                    EventTracker.getInstance();
                    EventTracker.logTopicEvent(RemoteConfigKeys.fbTopic, RemoteConfigKeys.carouselFbShowKey, EventScope.LifeTime);
                    break;
                }
                case 3: {
                    jsonObject.put("type", "group");
                    logEvent("FB_entrance_show", new String[] { "type", "group" });
                    EventTracker.getInstance();
                    EventTracker.logTopicEvent(RemoteConfigKeys.fbTopic, RemoteConfigKeys.carouselFbGroupShowKey, EventScope.LifeTime);
                    break;
                }
                default: {
                    break;
                }
            }
            logEventWithCommonParams("FB_entrance_show", jsonObject);
        }
        catch (Exception ex) {}
    }

    /**
     * Marks the start of a picture visit: stamps pictureEnterStartTime, updates the enter and
     * daily click counters, sends the click events, and describes the previous game from RoundLog
     * and PictureManager before RoundStats' browse count is reset.
     */
    public static void logClickEvent(final PictureInfo pictureInfo, final DrawSource drawSource) {
        EventLogger.pictureEnterStartTime = System.currentTimeMillis();
        logNewUserStep("click_picture");
        logStepToNewUsers("3.0");
        PictureStats.getInstance();
        // The persistent enter count is incremented by one from PictureStats' value.
        SpUtils.putIntInFile("enterDrawing", "count", PictureStats.getEnterCount() + 1);
        // The click counter is stored under the install-day number as key, so each day since
        // install has its own count.
        SpUtils.putIntInFile("picture_click_count_storage_file", String.valueOf(AppContext.getInstallDays()), PictureStats.getClickCount(System.currentTimeMillis()) + 1);
        final int pictureLevel = pictureInfo.getCount();
        final Map<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("source", drawSource.getSourceTag());
        hashMap.put("user_type", ScreenUtils.getUserType());
        hashMap.put("pic_classification", getPictureClassification(pictureInfo));
        hashMap.put("is_today_new", pictureInfo.isFinished() ? "today_new_picture" : "old_picture");
        hashMap.put("pic_level", String.valueOf(pictureLevel));
        // Positive when the player is above the picture's level, e.g. player level 12 and picture
        // level 9 give "3".
        hashMap.put("user_pic_level_diff", "" + (UserLevel.getUserLevel() - pictureLevel));
        net.vallara.common.analytics.AnalyticsLogger.logEvent("picture_click", hashMap);
        EventTracker.logEvent("picture_click");
        if (drawSource.sourceId == DrawSourceKind.DAILY_CHANGE) {
            final LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<String, String>();
            linkedHashMap.put("pic_name", pictureInfo.getId());
            // Reports the day count between the picture's start time and now, as
            // ScreenUtils.daysBetween computes it.
            linkedHashMap.put("today_pic_level_diff", Integer.toString(ScreenUtils.daysBetween(pictureInfo.getStartTime(), Calendar.getInstance().getTimeInMillis())));
            logEventParams("daily_picture_click", linkedHashMap);
        }
        final String pictureSource = !pictureInfo.isPremium() ? drawSource.getSourceTag() : "deep_link";
        final String lastPictureName = RoundLog.getPictureName();
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("object_id", pictureInfo.getId());
            jsonObject.put("duplicate_id", pictureInfo.getTitle());
            jsonObject.put("duplicate_version_code", pictureInfo.getType());
            jsonObject.put("picture_source", pictureSource);
            // The previous picture name is the one logPicturePageShow stored in RoundLog; without
            // one the JSON carries "undefined".
            if (lastPictureName != null) {
                jsonObject.put("picture_name_last_game", lastPictureName);
                final PictureInfo picture = PictureManager.getInstance().getPicture(lastPictureName);
                if (picture != null) {
                    final String lastSource = RoundLog.getLastSource();
                    final String value = picture.getSource().value;
                    // The last source is compared with tags built from fresh DrawSource objects,
                    // so "continue" topic values go out when the player moves on from a level-main
                    // or completion-recommend picture.
                    if (lastSource.equals(new DrawSource(DrawSourceKind.LEVEL_MAIN, null).getSourceTag())) {
                        if (value.equals(UnlockSource.LEVEL_UP.value)) {
                            EventTracker.getInstance();
                            EventTracker.logTopicValue(RemoteConfigKeys.levelUpContinueTopic, "continue", 1.0, EventScope.LifeTime);
                        }
                        else if (value.equals(UnlockSource.LOGIN.value)) {
                            EventTracker.getInstance();
                            EventTracker.logTopicValue(RemoteConfigKeys.loginContinueTopic, "continue", 1.0, EventScope.LifeTime);
                        }
                    }
                    else if (lastSource.equals(new DrawSource(DrawSourceKind.COMPLETE_RECOMMEND, null).getSourceTag())) {
                        EventTracker.getInstance();
                        EventTracker.logTopicValue(RemoteConfigKeys.recommendContinueTopic, "continue", 1.0, EventScope.LifeTime);
                    }
                    jsonObject.put("picture_source_last_game", lastSource);
                    jsonObject.put("method_last_game", picture.getThumbnailPath());
                    jsonObject.put("get_type_last_game", value);
                }
                else {
                    // A previous name that PictureManager can no longer resolve is reported under
                    // this key with a "null_" prefix.
                    jsonObject.put("logOnItemBaseClickException", "null_" + lastPictureName);
                }
            }
            else {
                jsonObject.put("picture_name_last_game", "undefined");
            }
            // PictureManager's current picture is still the previous one here, set by the last
            // page show, completion or abandon, so its state is the last game's end status.
            if (PictureManager.getInstance().getCurrentPicture() != null) {
                jsonObject.put("end_status_last_game", PictureManager.getInstance().getCurrentPicture().getState().toString());
            }
            jsonObject.put("picture_level", pictureInfo.getCount());
            jsonObject.put("picture_level_last_game", RoundLog.getPictureLevel());
            jsonObject.put("picture_status", pictureInfo.getState().toString());
            jsonObject.put("picture_browsed_before_click", RoundStats.getSessionCount());
            jsonObject.put("method", pictureInfo.getThumbnailPath());
            jsonObject.put("base", pictureInfo.getImagePath());
            jsonObject.put("get_type", pictureInfo.getSource().value);
            logEventWithCommonParams("picture_click", jsonObject);
        } catch (Exception ex) {
        }
        // Reset only after picture_browsed_before_click has read the count.
        RoundStats.resetSessionCount();
        RemoteConfig.isAlwaysOn();
        // Install day 0 only; the counter lives in preferences and is incremented on each such
        // click.
        if (AppContext.getInstallDays() == 0) {
            final Map<String, String> newUiParams = new HashMap<String, String>();
            final int todayClicks = SpUtils.getInt("new_ui_first_day_click_count", 0) + 1;
            SpUtils.putInt("new_ui_first_day_click_count", todayClicks);
            newUiParams.put("today_click", String.valueOf(todayClicks));
            newUiParams.put("picture_name", pictureInfo.getId());
            net.vallara.common.analytics.AnalyticsLogger.logEvent("picture_click_1_new_ui", newUiParams);
        }
        if (drawSource.sourceId == DrawSourceKind.GALLERY_ALL || drawSource.sourceId == DrawSourceKind.GALLERY_CATEGORY) {
            EventTracker.getInstance();
            EventTracker.logTopicEvent(RemoteConfigKeys.homeTopic, "home_picture_click", EventScope.LifeTime);
            if (pictureInfo.isNew()) {
                EventTracker.getInstance();
                EventTracker.logTopicEvent(RemoteConfigKeys.homeTopic, "new_picture_click", EventScope.LifeTime);
            }
            PictureStats.getInstance();
            final int clickCount = PictureStats.getClickCount(System.currentTimeMillis());
            // Click counts up to 3 produce "click_1" to "click_3"; higher counts send nothing
            // here.
            if (clickCount <= 3) {
                EventTracker.getInstance();
                EventTracker.logTopicEvent(RemoteConfigKeys.homeTopic, "click_" + clickCount, EventScope.LifeTime);
            }
        }
    }

    /**
     * Sends the caller's event name to a fixed topic id with lifetime scope.
     */
    public static void logCustomTopicEvent(final String eventName) {
        EventTracker.getInstance();
        EventTracker.logTopicEvent("topic-74at9uelk", eventName, EventScope.LifeTime);
    }

    public static void logSlideBanner(final boolean b) {
        // Only a false argument records the new-user step.
        if (!b) {
            logNewUserStep("slide_banner");
        }
    }

    /**
     * The category-use event is once ever for new users, while the new-user step is tracked
     * separately by logNewUserStep.
     */
    public static void logCategoryUse() {
        if (ScreenUtils.isNewUser()) {
            logEventOnce("Category_Use_Num", new String[] { "category_use_num", "1" });
        }
        logNewUserStep("click_tag");
    }

    public static void logFbEntranceClick(final int entranceType) {
        try {
            final JSONObject jsonObject = new JSONObject();
            String topic;
            String event;
            switch (entranceType) {
                case 1: {
                    jsonObject.put("type", "bonus");
                    logEvent("FB_entrance_click", new String[] { "type", "bonus" });
                    EventTracker.getInstance();
                    topic = RemoteConfigKeys.fbTopic;
                    event = RemoteConfigKeys.bonusFbClickKey;
                    break;
                }
                case 2: {
                    jsonObject.put("type", "fan");
                    logEvent("FB_entrance_click", new String[] { "type", "fan" });
                    EventTracker.getInstance();
                    topic = RemoteConfigKeys.fbTopic;
                    event = RemoteConfigKeys.carouselFbClickKey;
                    break;
                }
                case 3: {
                    jsonObject.put("type", "group");
                    logEvent("FB_entrance_click", new String[] { "type", "group" });
                    EventTracker.getInstance();
                    topic = RemoteConfigKeys.fbTopic;
                    event = RemoteConfigKeys.carouselFbGroupClickKey;
                    break;
                }
                default: {
                    return;
                }
            }
            EventTracker.logTopicEvent(topic, event, EventScope.LifeTime);
            logEventWithCommonParams("FB_entrance_click", jsonObject);
        } catch (Exception ex) {
        }
    }

    /**
     * category_show always goes through RecordLogger; the analytics click count is added only for
     * new users with a non-empty category.
     */
    public static void logCategoryShow(final String category) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("category", category);
            logEventWithCommonParams("category_show", jsonObject);
        }
        catch (Exception ex) {}
        if (!TextUtils.isEmpty(category) && ScreenUtils.isNewUser()) {
            logEvent("Category_Click_Num", new String[] { "category_click_num", category });
        }
    }

    /**
     * Step 14.0 and the direction-specific step are both once-ever markers.
     */
    public static void logSlide(final boolean up) {
        logStepToNewUsers("14.0");
        logNewUserStep(up ? "slide_up" : "slide_down");
    }

    /**
     * Must run at each launch before the launch timing methods; it resets the cold-launch guard
     * but not the step flags.
     */
    public static void onAppLaunch() {
        logStepToNewUsers("1.0");
        appLaunchStartTime = System.currentTimeMillis();
        coldLaunchLogged = false;
    }

    public static void enter_error(final String err) {
        logEvent("enter_error", new String[] { "err", err });
    }

    public static void logFiveStarsPageClick(final boolean cancelled) {
        // The cancel value is spelled "cancle" as the analytics value.
        logEvent("5_stars_page_click", new String[] { "5_stars_page", cancelled ? "cancle" : "5_stars" });
    }

    public static void markStep1_1() {
        logStepToNewUsers("1.1");
    }

    public static void logNoNetwork(final String error) {
        logEvent("no_network", new String[] { "err", error });
    }

    /**
     * Step1 measures from the app launch; whether or not it logs, the call starts the step3 timer
     * that markStep1_4 reads.
     */
    public static void markStep1_3() {
        logStepToNewUsers("1.3");
        if (!EventLogger.step1Logged) {
            final String label = formatStepTime((float) (System.currentTimeMillis() - EventLogger.appLaunchStartTime));
            logEvent("launch_step_time", new String[] { "step1", label });
            logValueOnce("first_launch_step_time", "step1", label);
        }
        EventLogger.step1Logged = true;
        EventLogger.step3StartTime = System.currentTimeMillis();
    }

    public static void logFbPicPopUpShow(final String type) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", type);
            logEventWithCommonParams("FB_pic_pop_up_show", jsonObject);
        }
        catch (Exception ex) {}
    }

    /**
     * Step3 measures from markStep1_3's stamp and starts the step4 timer for markStep2_0.
     */
    public static void markStep1_4() {
        logStepToNewUsers("1.4");
        if (!EventLogger.step3Logged) {
            final String label = formatStepTime((float) (System.currentTimeMillis() - EventLogger.step3StartTime));
            logEvent("launch_step_time", new String[] { "step3", label });
            logValueOnce("first_launch_step_time", "step3", label);
        }
        EventLogger.step3Logged = true;
        EventLogger.step4StartTime = System.currentTimeMillis();
    }

    /**
     * True while the stored timestamp for this event is zero days or fewer from now by
     * ScreenUtils.daysBetween; with no stored value the default 0L is compared instead.
     */
    private static boolean isEventLoggedToday(final String eventName) {
        return ScreenUtils.daysBetween(SpUtils.getLongInFile("flurry_log_time_file", eventName, 0L), Calendar.getInstance().getTimeInMillis()) <= 0;
    }

    /**
     * Step2 measures from the app launch, like step1, and starts no further timer.
     */
    public static void markStep1_2() {
        logStepToNewUsers("1.2");
        if (!EventLogger.step2Logged) {
            final String label = formatStepTime((float) (System.currentTimeMillis() - EventLogger.appLaunchStartTime));
            logEvent("launch_step_time", new String[] { "step2", label });
            logValueOnce("first_launch_step_time", "step2", label);
        }
        EventLogger.step2Logged = true;
    }

    /**
     * New users get a once-ever step marker; tablets get a second marker under a separate event,
     * each with its own flag key.
     */
    private static void logStepToNewUsers(final String step) {
        if (ScreenUtils.isNewUser()) {
            logParamsOnce("new_user", "step", step);
            if (ScreenUtils.isTablet()) {
                logParamsOnce("pad_newuser", "step", step);
            }
        }
    }

    /**
     * Step4 measures from markStep1_4's stamp and starts the step5 timer that markStep2_1 reads.
     */
    public static void markStep2_0() {
        logStepToNewUsers("2.0");
        if (!EventLogger.step4Logged) {
            final String label = formatStepTime((float) (System.currentTimeMillis() - EventLogger.step4StartTime));
            logEvent("launch_step_time", new String[] { "step4", label });
            logValueOnce("first_launch_step_time", "step4", label);
        }
        EventLogger.step4Logged = true;
        EventLogger.step5StartTime = System.currentTimeMillis();
    }

    /**
     * Only while PictureStats reports no picture entry yet; logJsonOnce then keeps each step
     * string to one send ever.
     */
    private static void logNewUserStep(final String step) {
        PictureStats.getInstance();
        if (PictureStats.isNeverEntered()) {
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("step", step);
                logJsonOnce("new_user_step", jsonObject);
            } catch (JSONException ex) {
            }
        }
    }

    /**
     * Step5 measures from markStep2_0's stamp and ends the launch step chain.
     */
    public static void markStep2_1() {
        logStepToNewUsers("2.1");
        if (!EventLogger.step5Logged) {
            final String label = formatStepTime((float) (System.currentTimeMillis() - EventLogger.step5StartTime));
            logEvent("launch_step_time", new String[] { "step5", label });
            logValueOnce("first_launch_step_time", "step5", label);
        }
        EventLogger.step5Logged = true;
    }

    public static void markStep2_2() {
        logStepToNewUsers("2.2");
    }

    /**
     * Like the other numbered marks, this adds a 3.x step marker only when PictureStats reports
     * exactly the first entry through hasEnteredOnce.
     */
    public static void markStep4_0() {
        logStepToNewUsers("4.0");
        PictureStats.getInstance();
        if (PictureStats.hasEnteredOnce()) {
            logStepToNewUsers("3.1");
        }
    }

    /**
     * Step 2.3 applies only while no picture has been shown; the back step itself is gated
     * separately by logNewUserStep.
     */
    public static void onBackClicked() {
        PictureStats.getInstance();
        if (PictureStats.getShowTotal() == 0) {
            logStepToNewUsers("2.3");
        }
        logNewUserStep("back");
    }

    public static void onPictureLoaded() {
        logStepToNewUsers("5.0");
        PictureStats.getInstance();
        if (PictureStats.hasEnteredOnce()) {
            logStepToNewUsers("3.2");
        }
        // Measures from markPictureLoadStart's stamp, so that call must come first for the load
        // time to mean anything.
        logEvent("picture_loading_time", new String[] { "loading_time", formatSeconds(System.currentTimeMillis() - EventLogger.pictureLoadStartTime) });
    }

    public static void markStep6_0() {
        logStepToNewUsers("6.0");
        PictureStats.getInstance();
        if (PictureStats.hasEnteredOnce()) {
            logStepToNewUsers("3.3");
        }
    }

    public static void markStep7_0() {
        logStepToNewUsers("7.0");
        PictureStats.getInstance();
        if (PictureStats.hasEnteredOnce()) {
            logStepToNewUsers("3.4");
        }
    }

    public static void markStep8_0() {
        logStepToNewUsers("8.0");
        PictureStats.getInstance();
        if (PictureStats.hasEnteredOnce()) {
            logStepToNewUsers("3.5");
        }
    }

    public static void onPictureDrag() {
        logStepToNewUsers("9.0");
        PictureStats.getInstance();
        if (PictureStats.hasEnteredOnce()) {
            logStepToNewUsers("3.6");
        }
        // Also counts the drag in RoundLog, which feeds the merged JSON of the next completion or
        // abandon event.
        RoundLog.incrementDrag();
    }

    public static void onPictureZoom() {
        logStepToNewUsers("10.0");
        PictureStats.getInstance();
        if (PictureStats.hasEnteredOnce()) {
            logStepToNewUsers("3.7");
        }
        // Also counts the zoom in RoundLog for the next completion or abandon event.
        RoundLog.incrementZoom();
    }

    public static void markStep11_0() {
        logStepToNewUsers("11.0");
        PictureStats.getInstance();
        if (PictureStats.hasEnteredOnce()) {
            logStepToNewUsers("3.8");
        }
    }

    public static void logBannerClick() {
        logNewUserStep("click_banner");
    }

    public static void markStep13_0() {
        logStepToNewUsers("13.0");
    }

    public static void onMyArtClicked() {
        logStepToNewUsers("15.0");
        logNewUserStep("click_myart");
    }

    /**
     * Start stamp that onPictureLoaded subtracts for picture_loading_time.
     */
    public static void markPictureLoadStart() {
        EventLogger.pictureLoadStartTime = System.currentTimeMillis();
    }
}
