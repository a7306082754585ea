/*
 * Records one drawing round's statistics in static fields and saves the current picture's identity
 * (name, duplicate name, level, version, last source) under the "player_round_log" preferences
 * file. Each setter updates the in-memory copy first and then the stored one. The plain getters
 * read the stored value, while the getCached* getters return the in-memory copy, which is back at
 * its initial value after a process restart. Counters grow through the increment and add calls
 * until resetRoundStats zeroes them, and toJson copies a subset of them into an event payload.
 * Round time arrives as millisecond segments through addDuration, and finishRound folds them into
 * roundSeconds.
 */
package com.norsalix.game.colorfy.stats;

import android.content.Context;
import android.content.SharedPreferences;

import com.talsaria.util.SpUtils;
import com.tormerio.app.framework.AppContext;
import com.norsalix.game.colorfy.config.RemoteConfig;

import java.util.ArrayList;

import org.json.JSONObject;

public final class RoundLog {
    /**
     * Starts as the literal text "null", not a null reference, so getCachedPictureName returns
     * that text until setPictureName runs, while getPictureName returns a real null if nothing was
     * ever stored.
     */
    private static String pictureName = "null";
    private static String lastDuplicateName = "null";
    private static int pictureVersion;
    private static String lastSource = "null";
    private static long roundSeconds;
    /**
     * Millisecond segments of the current round, summed and emptied by finishRound or emptied by
     * clearDurations; resetRoundStats leaves this list alone.
     */
    private static ArrayList<Long> durations = new ArrayList<>();
    private static int completeCount;
    private static int retryCount;
    private static int undoCount;
    private static int hintCount;
    private static int pictureSwitchCount;
    private static int colorChangeCount;
    private static int eraseCount;
    private static int skipCount;
    private static int reloadCount;
    private static int bonusCount;
    private static int paintCount;
    private static int shareCount;
    private static int multiTouchCount;
    private static int fillCount;
    private static int eraseTries;
    private static int brushCount;
    private static int undoTries;
    private static int wrongPaintCount;
    private static int penChangeCount;
    private static int doubleClickPenCount;
    private static int areaClickRightCount;
    private static int areaClickWrongCount;
    private static int dragCount;
    private static int zoomCount;
    private static int shrinkCount;
    /**
     * Largest zoom factor seen this round; kept only by updateMaxZoom and reset to 1.0 rather than
     * 0.
     */
    private static float zoomMultipleMax;
    private static int currentPen;

    /**
     * Adds cellNum rather than one, so a single call can record several painted cells at once.
     */
    public static void addPaintCount(int cellNum) {
        paintCount += cellNum;
    }

    public static void addDuration(long duration) {
        durations.add(duration);
    }

    /**
     * Zeroes every per-round counter, but zoomMultipleMax goes back to 1.0, the unzoomed scale, so
     * updateMaxZoom only records zooms beyond it. The durations list, roundSeconds and the stored
     * picture fields are not touched here.
     */
    public static void resetRoundStats() {
        completeCount = 0;
        retryCount = 0;
        undoCount = 0;
        hintCount = 0;
        pictureSwitchCount = 0;
        colorChangeCount = 0;
        eraseCount = 0;
        skipCount = 0;
        reloadCount = 0;
        bonusCount = 0;
        paintCount = 0;
        shareCount = 0;
        multiTouchCount = 0;
        fillCount = 0;
        eraseTries = 0;
        brushCount = 0;
        undoTries = 0;
        wrongPaintCount = 0;
        penChangeCount = 0;
        doubleClickPenCount = 0;
        areaClickRightCount = 0;
        areaClickWrongCount = 0;
        dragCount = 0;
        zoomCount = 0;
        shrinkCount = 0;
        zoomMultipleMax = 1.0F;
        currentPen = 0;
    }

    public static void incrementCompleteCount() {
        completeCount++;
    }

    public static void incrementRetry() {
        retryCount++;
    }

    public static void incrementUndo() {
        undoCount++;
    }

    public static void incrementHint() {
        hintCount++;
    }

    public static void setPictureName(String name) {
        pictureName = name;
        // The static field is set before apply, and apply writes in the background, so
        // getCachedPictureName shows the new name at once even before the file is written.
        SharedPreferences sharedPreferences = AppContext.getContext().getSharedPreferences("player_round_log", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("pictureName", name).apply();
    }

    public static void setPictureLevel(int level) {
        // The level has no in-memory copy; getPictureLevel always reads it back from the file and
        // returns 0 when it was never set.
        SharedPreferences sharedPreferences = AppContext.getContext().getSharedPreferences("player_round_log", Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt("pictureLevel", level).apply();
    }

    public static void incrementPictureSwitch() {
        pictureSwitchCount++;
    }

    public static void incrementShare() {
        shareCount++;
    }

    public static void incrementDrag() {
        dragCount++;
    }

    public static void incrementZoom() {
        zoomCount++;
    }

    public static void incrementShrink() {
        shrinkCount++;
    }

    public static void updateMaxZoom(float zoom) {
        // Keeps a running maximum: calls with 2.5 and then 1.8 leave 2.5, and no call can lower
        // the value below the 1.0 set by resetRoundStats.
        if (zoomMultipleMax < zoom) {
            zoomMultipleMax = zoom;
        }
    }

    /**
     * Only the pen, area-click, drag and zoom figures go into the payload; the other counters are
     * not written. put rejects NaN or infinite numbers with a JSONException, which is swallowed,
     * so a NaN zoomMultipleMax would return an object without zoom_multiple_max and current_pen.
     */
    public static JSONObject toJson() {
        JSONObject eventInfo = new JSONObject();
        try {
            eventInfo.put("wrong_paint_count", wrongPaintCount);
            eventInfo.put("double_click_pen_num", doubleClickPenCount);
            eventInfo.put("pen_change", penChangeCount);
            RemoteConfig.isSandBoxEnabled();
            eventInfo.put("area_click_right", areaClickRightCount);
            eventInfo.put("area_click_wrong", areaClickWrongCount);
            eventInfo.put("drag", dragCount);
            eventInfo.put("zoom", zoomCount);
            eventInfo.put("shrink", shrinkCount);
            eventInfo.put("zoom_multiple_max", zoomMultipleMax);
            eventInfo.put("current_pen", currentPen);
        } catch (Exception ignored) {
        }
        return eventInfo;
    }

    /**
     * Every call counts as a pen change, even when the same pen is selected again.
     */
    public static void setCurrentPen(int current) {
        currentPen = current;
        penChangeCount++;
    }

    public static void finishRound(long endTime) {
        // endTime is added as one more segment before summing. For example, segments of 30000 and
        // 45500 ms plus an endTime of 4500 add up to 80000 ms, which gives 80 seconds.
        addDuration(endTime);
        long duration = 0;
        for (long i : durations) {
            duration += i;
        }
        // Integer division drops any part of a second, so 80999 ms becomes 80.
        duration /= 1000;
        // Values beyond one day or below zero are treated as invalid.
        roundSeconds = duration > 86400 || duration < 0 ? 0 : duration;
        // Emptying the list makes the next round's total start from zero.
        durations.clear();
    }

    public static void setDuplicatePictureName(String name) {
        lastDuplicateName = name;
        SharedPreferences sharedPreferences = AppContext.getContext().getSharedPreferences("player_round_log", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("pictureDuplicateName", name).apply();
    }

    public static String getPictureName() {
        SharedPreferences sharedPreferences = AppContext.getContext().getSharedPreferences("player_round_log", Context.MODE_PRIVATE);
        // Returns null when no name was ever stored, unlike getCachedPictureName, which returns
        // the "null" text.
        return sharedPreferences.getString("pictureName", null);
    }

    public static String getCachedPictureName() {
        return pictureName;
    }

    public static String getDuplicatePictureName() {
        SharedPreferences sharedPreferences = AppContext.getContext().getSharedPreferences("player_round_log", Context.MODE_PRIVATE);
        return sharedPreferences.getString("pictureDuplicateName", null);
    }

    public static String getLastDuplicateName() {
        return lastDuplicateName;
    }

    public static int getPictureLevel() {
        SharedPreferences sharedPreferences = AppContext.getContext().getSharedPreferences("player_round_log", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("pictureLevel", 0);
    }

    public static void incrementDoubleClickPen() {
        doubleClickPenCount++;
    }

    public static void setPictureVersion(int version) {
        pictureVersion = version;
        // Stores the field just assigned, so the in-memory copy and the file hold the same version
        // after this call.
        SharedPreferences sharedPreferences = AppContext.getContext().getSharedPreferences("player_round_log", Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt("pictureVersion", pictureVersion).apply();
    }

    public static int getPictureVersion() {
        SharedPreferences sharedPreferences = AppContext.getContext().getSharedPreferences("player_round_log", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("pictureVersion", 0);
    }

    public static int getCachedPictureVersion() {
        return pictureVersion;
    }

    public static void setLastSource(String source) {
        lastSource = source;
        // Written through SpUtils under the same file name, with the key last_source.
        // getLastSource returns "" when nothing is stored, while the in-memory copy starts as
        // "null".
        SpUtils.putStringInFile("player_round_log", "last_source", source);
    }

    public static String getLastSource() {
        return SpUtils.getStringInFile("player_round_log", "last_source", "");
    }

    public static String getCachedLastSource() {
        return lastSource;
    }

    public static void clearDurations() {
        durations.clear();
    }

    public static long getRoundSeconds() {
        // Stays 0 until finishRound runs. It is also 0 when the summed time was negative or longer
        // than 86400 seconds.
        return roundSeconds;
    }
}
