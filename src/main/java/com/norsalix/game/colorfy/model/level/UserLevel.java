/*
 * Keeps the player's level and experience as integers in the "file_user_level" preferences file,
 * so every value survives restarts and reads default to level 1 and 0 experience. addExp is the
 * entry point: it records the award, then addExpRecursive spends it against the per-level
 * thresholds from PictureDao, levelling up while enough remains. When the level changes, it
 * broadcasts "user_level_up" with the old and new level and logs the new level. It then stores the
 * level and experience from before the award, so callers can show a before-and-after.
 */
package com.norsalix.game.colorfy.model.level;

import com.tormerio.commons.event.EventCenter;
import com.talsaria.base.AppContext;
import com.talsaria.util.FileUtils;
import com.talsaria.util.SpUtils;
import com.tormerio.commons.util.Event;
import com.norsalix.game.colorfy.model.PictureStats;
import com.norsalix.game.colorfy.model.picture.PictureFiles;
import com.norsalix.game.colorfy.model.storage.PictureDao;
import com.norsalix.game.colorfy.stats.EventLogger;

import java.util.List;
import java.util.Map;

public enum UserLevel {
    Instance;
    /**
     * These two strings match the field names that addExp writes into the "user_level_up" event,
     * so listeners can read the event with either.
     */
    public final String levelUpOldKey = "level_up_old_level";
    public final String levelUpNewKey = "level_up_new_level";


    public static int getUserLevel() {
        return SpUtils.getIntInFile("file_user_level", "user_level", 1);
    }


    // Percentage of experience granted for the picture, depending on how many were completed today.
    public static int getExpGainPercent(String id){
        try {
            if(PictureDao.getInstance().isLevelPicture(id)) {
                List<Map<String, String>> gainExpPercentList = FileUtils.readCsvFileSimple(PictureFiles.getConfigDir() + "GainExpPerDay.csv");
                // The count is the number of pictures completed on the current install day, which
                // is the row key of GainExpPerDay.csv.
                int levelFinishedCount = PictureStats.getInstance().getCompleteCountForDay(AppContext.getInstallDays());
                for (Map<String, String> numMap : gainExpPercentList) {
                    // Only an exact match on picture_num is used; rows are not treated as ranges.
                    if (Integer.parseInt(numMap.get("picture_num")) == levelFinishedCount) {
                        return Integer.parseInt(numMap.get("exp_gain_percentage"));
                    }
                }
                // A count found in no row takes the last row's percentage. For example, with rows
                // for 0 to 5 and 8 pictures done today, the last row applies.
                return Integer.parseInt(gainExpPercentList.get(gainExpPercentList.size() - 1).get("exp_gain_percentage"));
            } else {
                return 100;
            }
        }catch(Exception e){
            // Any failure gives full experience: a missing csv, a non-numeric cell, or an empty
            // list that makes get(size - 1) throw.
            return 100;
        }
    }

    public static int getPreLevel() {
        return SpUtils.getIntInFile("file_user_level", "user_pre_level", 1);
    }


    private static void setUserLevel(int newLevel) {
        SpUtils.putIntInFile("file_user_level", "user_level", newLevel);
    }

    public static int getExpGained() {
        return SpUtils.getIntInFile("file_user_level", "user_exp_gained", 0);
    }

    private static void setPreLevel(int newLevel) {
        SpUtils.putIntInFile("file_user_level", "user_pre_level", newLevel);
    }

    public static int getPreExp() {
        return SpUtils.getIntInFile("file_user_level", "user_pre_exp", 0);
    }


    public static void setExpGained(int expGained) {
        SpUtils.putIntInFile("file_user_level", "user_exp_gained", expGained);
    }


    private static int getCurrentExp() {
        return SpUtils.getIntInFile("file_user_level", "user_current_exp", 0);
    }

    private static void setCurrentExp(int newExp) {
        SpUtils.putIntInFile("file_user_level", "user_current_exp", newExp);
    }


    /**
     * This can be zero or negative if the threshold for the current level is lower than the
     * experience already held.
     */
    private static int getExpToNextLevel() {
        int level = getUserLevel();
        int currentExp = getCurrentExp();
        return PictureDao.getInstance().getExpToLevelUp(level) - currentExp;
    }


    private static void setPreExp(int preExp) {
        SpUtils.putIntInFile("file_user_level", "user_pre_exp", preExp);
    }


    // Adds experience, levelling up as many times as the amount allows.
    final void addExpRecursive(int exp) {
        try {
            int expToNextLevel = getExpToNextLevel();
            // The test is strict, so an award that exactly reaches the threshold levels up with 0
            // left. For example, needing 50 at level 1 and 100 at level 2, an award of 120 gives
            // level 2, recurses with 70, and since 100 > 70 stores 70.
            if (expToNextLevel > exp) {
                setCurrentExp(getCurrentExp() + exp);
                return;
            }

            setUserLevel(getUserLevel() + 1);
            // Leftover experience is not added here; it is carried into the recursive call.
            setCurrentExp(0);
            addExpRecursive(exp - expToNextLevel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public final void addExp(int addExp) {
        // This overwrites rather than sums, so it holds only the latest award.
        setExpGained(addExp);
        int oldLevel = getUserLevel();
        // Both old values are read before any change, so the stored previous level and experience
        // describe the state before this award.
        int oldExp = getCurrentExp();
        addExpRecursive(addExp);
        int newLevel = getUserLevel();
        if (oldLevel != newLevel) {
            Event conditionMap = new Event();
            conditionMap.putInt("level_up_old_level", oldLevel);
            conditionMap.putInt("level_up_new_level", newLevel);
            EventCenter.broadcast("user_level_up", conditionMap);

            EventLogger.logLevel(newLevel);
        }
        // These are written even when no level-up happened.
        setPreLevel(oldLevel);
        setPreExp(oldExp);
    }
}
