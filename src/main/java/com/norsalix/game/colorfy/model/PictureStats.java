/*
 * Keeps picture usage counters in SharedPreferences: completions overall, per install day, and for
 * pictures that are not free, plus show counts per picture, per day and in total. It also reads
 * click and enter counts. Day numbers come from AppContext.getInstallDays, and the static methods
 * spell out their preference files and keys as string literals. A lazily created singleton exists,
 * but every counter method is static.
 */
package com.norsalix.game.colorfy.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.talsaria.base.AppContext;
import com.talsaria.util.SpUtils;
import com.norsalix.game.colorfy.util.ScreenUtils;

import java.util.Date;

public class PictureStats {
    public boolean enabled = true;
    public boolean pending = false;
    /**
     * The 1-based day numbers that getRewardDayLabel returns a label for.
     */
    private static final int[] REWARD_DAYS = new int[] { 1, 2, 3, 7, 30 };
    /**
     * These names match the literals the static methods use, but those methods never read the
     * fields, so changing a field here renames nothing stored.
     */
    private final String completeNumKey = "complete_num";
    private final String completeCountFile = "complete_count_storage_file";
    private final String totalNotFreeKey = "total_not_free_picture";
    private final String completeCountKey = "completeCount";
    private final String showCountFile = "picture_show_count_storage_file";
    private final String showTotalKey = "picture_show_total";
    private static PictureStats instance;
    private Date createdAt = new Date();
    public String rewardVideoKey = "get_a_props_with_reward_video_key";
    private final String startPaintCountFile = "picture_start_paint_count_storage_file";
    private final String clickCountFile = "picture_click_count_storage_file";

    private PictureStats() {
    }

    public static PictureStats getInstance() {
        if (instance == null) {
            synchronized(PictureStats.class) {
                if (instance == null) {
                    instance = new PictureStats();
                }
            }
        }

        return instance;
    }

    /**
     * Turns a 0-based index into a day number and returns it as text only if it is in REWARD_DAYS:
     * index 6 gives "7", while index 4 gives "".
     */
    public static String getRewardDayLabel(int index) {
        int num = index + 1;

        for (int i = 0; i < REWARD_DAYS.length; ++i) {
            if (num == REWARD_DAYS[i]) {
                return String.valueOf(num);
            }
        }

        return "";
    }

    /**
     * Increments three counters: completeCount through SpUtils, the complete_num_<day> key in the
     * complete-count file, and, for a picture that is not free, the not-free total. The two file
     * writes go out together in one apply.
     */
    public static void recordComplete(PictureInfo pictureItem) {
        int currentDate = AppContext.getInstallDays();
        SpUtils.putInt("completeCount", SpUtils.getInt("completeCount", 0) + 1);
        SharedPreferences sharedPreferences = com.tormerio.app.framework.AppContext.getContext().getSharedPreferences("complete_count_storage_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String key = completeKeyFor(currentDate);
        editor.putInt(key, sharedPreferences.getInt(key, 0) + 1);
        if (!pictureItem.isFree()) {
            editor.putInt("total_not_free_picture", sharedPreferences.getInt("total_not_free_picture", 0) + 1);
        }

        editor.apply();
    }

    public static int getCompleteCount() {
        return SpUtils.getInt("completeCount", 0);
    }

    /**
     * Reads the per-day key that recordComplete writes, giving 0 for a day with none.
     */
    public static int getCompleteCountForDay(int date) {
        return SpUtils.getIntInFile("complete_count_storage_file", completeKeyFor(date), 0);
    }

    /**
     * Bumps three counters in the show-count file in one apply: one keyed by the picture id, one
     * keyed by the install day as a bare number, and the total. Picture ids and day numbers share
     * that file's key space.
     */
    public static void recordShow(PictureInfo pictureItem) {
        SharedPreferences sharedPreferences = com.tormerio.app.framework.AppContext.getContext().getSharedPreferences("picture_show_count_storage_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(pictureItem.getId(), sharedPreferences.getInt(pictureItem.getId(), 0) + 1);
        int currentDate = AppContext.getInstallDays();
        editor.putInt(String.valueOf(currentDate), sharedPreferences.getInt(String.valueOf(currentDate), 0) + 1);
        editor.putInt("picture_show_total", sharedPreferences.getInt("picture_show_total", 0) + 1);
        editor.apply();
    }

    public static int getNotFreeCount() {
        return SpUtils.getIntInFile("complete_count_storage_file", "total_not_free_picture", 0);
    }

    /**
     * Reads the per-day key that recordShow writes; the key is the bare day number.
     */
    public static int getShowCountForDay(int date) {
        return com.tormerio.app.framework.AppContext.getContext().getSharedPreferences("picture_show_count_storage_file", Context.MODE_PRIVATE).getInt(String.valueOf(date), 0);
    }

    public static int getShowCountFor(PictureInfo pictureItem) {
        return com.tormerio.app.framework.AppContext.getContext().getSharedPreferences("picture_show_count_storage_file", Context.MODE_PRIVATE).getInt(pictureItem.getId(), 0);
    }

    public static int getShowTotal() {
        return com.tormerio.app.framework.AppContext.getContext().getSharedPreferences("picture_show_count_storage_file", Context.MODE_PRIVATE).getInt("picture_show_total", 0);
    }

    /**
     * Day 5, for example, gives complete_num_5.
     */
    private static String completeKeyFor(int date) {
        return "complete_num_" + String.valueOf(date);
    }

    /**
     * The argument goes to ScreenUtils.getDayIndex, and the resulting day number, as text, is the
     * key read from the click-count file.
     */
    public static int getClickCount(long pictureTypeFree) {
        int date = ScreenUtils.getDayIndex(com.tormerio.app.framework.AppContext.getContext(), pictureTypeFree);
        return SpUtils.getIntInFile("picture_click_count_storage_file", String.valueOf(date), 0);
    }

    public static int getEnterCount() {
        return SpUtils.getIntInFile("enterDrawing", "count", 0);
    }

    /**
     * True only when the enter count is exactly 1; a count of 2 or more gives false.
     */
    public static boolean hasEnteredOnce() {
        return getEnterCount() == 1;
    }

    public static boolean isNeverEntered() {
        return getEnterCount() == 0;
    }
}
