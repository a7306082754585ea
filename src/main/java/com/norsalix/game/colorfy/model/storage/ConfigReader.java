/*
 * Reads CSV files from the picture config directory through FileUtils.readCsvFileSimple, where
 * each row is a map from column name to value, and turns them into lookups. The lookups are
 * level-up picture ids grouped by level, a membership test, the daily challenge id list, and
 * per-level config rows. Only the level config is cached, in a static field kept for the life of
 * the process; the other methods reread their file on each call. I/O failures are absorbed:
 * callers get an empty map, false or null rather than an exception.
 */
package com.norsalix.game.colorfy.model.storage;

import android.text.TextUtils;

import com.talsaria.util.FileUtils;
import com.norsalix.game.colorfy.config.RemoteConfig;
import com.norsalix.game.colorfy.model.level.UserLevel;
import com.norsalix.game.colorfy.model.picture.PictureFiles;
import com.norsalix.game.colorfy.stats.EventLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ConfigReader {
    /**
     * Filled on the first call to getLevelConfigMap and never cleared, so edits to the level
     * config file after that call are not seen.
     */
    private static Map<Integer, Map<String, String>> levelConfigCache;

    /**
     * 读取本地CSV文件，获得解锁方式为Levelup的所有图片的ID
     * 使用了filter逻辑，level大于用户等级的图片并不放置在结果中
     */
    public static Map<Integer, List<String>> getLevelIdsByLevel() {
        int userLevel = UserLevel.getUserLevel();
        // LinkedHashMap keeps levels in the order they first appear in the CSV. Example with user
        // level 2 and rows (1,a),(3,b),(1,c),(2,d): level 3 is dropped, and after the reverse
        // below the result is {1:[c,a], 2:[d]}.
        Map<Integer, List<String>> cacheList = new LinkedHashMap<>();
        try {
            List<Map<String, String>> csvList = FileUtils.readCsvFileSimple(PictureFiles.getLevelupUnlockCsvPath());
            for (Map<String, String> map : csvList) {
                // A missing or non-numeric level makes parseInt throw NumberFormatException, which
                // the IOException catch does not handle, so it reaches the caller.
                int level = Integer.parseInt(map.get("level"));
                if (level <= userLevel) {
                    String id = map.get("id");
                    if (cacheList.get(level) == null) {
                        List<String> resultList = new ArrayList<>();
                        resultList.add(id);
                        cacheList.put(level, resultList);
                    } else {
                        cacheList.get(level).add(id);
                    }
                }
            }
            // 同一level内的图片倒序排列
            Iterator<Map.Entry<Integer, List<String>>> iterator = cacheList.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, List<String>> entry = iterator.next();
                Collections.reverse(entry.getValue());
            }
        } catch (IOException e) {
            // do nothing
        }
        // The only IOException source is the CSV read, which happens before any row is added, so a
        // read failure returns an empty map.
        return cacheList;
    }

    public static boolean containsPictureId(String pictureId) {
        boolean containPic = false;
        try {
            List<Map<String, String>> csvList = FileUtils.readCsvFileSimple(PictureFiles.getLevelupUnlockCsvPath());
            for (Map<String, String> map : csvList) {
                // A row with no id value makes get return null and equals throw; the Throwable
                // catch then returns false.
                if (map.get("id").equals(pictureId)) {
                    containPic = true;
                    break;
                }
            }
        } catch (IOException e) {
            // Falls through to return false, since containPic is still unset.
            e.printStackTrace();
        } catch (Throwable e) {
            return false;
        }
        return containPic;
    }

    public static List<String> getDailyChallengeIds() {
        try {
            String csvPath = PictureFiles.getConfigDir() + "daily_challenge.csv";
            List<Map<String, String>> list = FileUtils.readCsvFileSimple(csvPath);
            List<String> dailyPictures = new ArrayList<>(list.size());
            for (int i = 0; i < list.size(); i++) {
                String id = list.get(i).get("id");
                // Blank or missing ids are skipped, so the result can be shorter than the number
                // of rows.
                if (!TextUtils.isEmpty(id)) {
                    dailyPictures.add(id);
                }
            }
            // Fewer than seven ids is logged along with the raw rows, but the short list is still
            // returned.
            if (dailyPictures.size() < 7) {
                EventLogger.logException("daily_data_size" + dailyPictures.size() + "_config_" + list);
            }
            return dailyPictures;
        } catch (IOException e) {
            EventLogger.logException("daily_data_exception_" + e.getMessage());
        }
        // Only reached after an IOException; callers get null, not an empty list.
        return null;
    }

    public static Map<Integer, Map<String, String>> getLevelConfigMap() {
        if (levelConfigCache != null) {
            return levelConfigCache;
        }

        try {
            // The cache is set before the read, so if the read fails this call returns null but
            // later calls find the empty map and return it. A bad level value likewise leaves a
            // partly filled map cached.
            levelConfigCache = new HashMap<>();
            String csvPath = PictureFiles.getConfigDir() + RemoteConfig.getLevelConfigFile();
            List<Map<String, String>> list = FileUtils.readCsvFileSimple(csvPath);
            for (Map<String, String> configMap : list) {
                int level = Integer.parseInt(configMap.get("level"));
                // A repeated level keeps its last row.
                levelConfigCache.put(level, configMap);
            }

            return levelConfigCache;
        } catch (IOException e) {
            // do nothing
        }
        return null;
    }
}
