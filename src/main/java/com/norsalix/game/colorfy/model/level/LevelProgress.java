/*
 * Keeps a static snapshot of level picture ids and the user's level, replaced as a whole by
 * load(). The getters slice the snapshot by list position, not by level number, so the order is
 * the iteration order of the map ConfigReader returns.
 */
package com.norsalix.game.colorfy.model.level;

import com.norsalix.game.colorfy.model.storage.ConfigReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Snapshot of the level pictures the user has reached: Levelup_unlock_picture.csv grouped by
 * level (each level's ids reversed, as ConfigReader gives them) for every level up to the user's
 * level. load() takes a new snapshot; the getters read the last one.
 */
public final class LevelProgress {
    /**
     * Before the first load the level is 1 and there are no levels.
     */
    private static int currentLevel = 1;
    private static List<List<String>> levels = new ArrayList<>();

    private LevelProgress() {
    }

    /**
     * Builds the new list aside and swaps it in at the end, so a reader never sees a half-filled
     * list.
     */
    public static synchronized void load() {
        currentLevel = UserLevel.getUserLevel();
        List<List<String>> loaded = new ArrayList<>();
        for (Map.Entry<Integer, List<String>> entry : ConfigReader.getLevelIdsByLevel().entrySet()) {
            loaded.add(entry.getValue());
        }
        levels = loaded;
    }

    public static int getCurrentLevel() {
        return currentLevel;
    }

    /**
     * Number of levels reached that have pictures.
     */
    public static int getLevelCount() {
        return levels.size();
    }

    /**
     * Ids of the first levelCount levels, lowest level first, so that inserted into the home list
     * (shown newest first) the highest level's pictures come on top.
     */
    public static List<String> getLevelPictureIds(int levelCount) {
        List<String> ids = new ArrayList<>();
        // A levelCount above the number of levels is clamped, and zero or a negative count gives
        // an empty list.
        for (int i = 0; i < levelCount && i < levels.size(); i++) {
            ids.addAll(levels.get(i));
        }
        return ids;
    }

    public static List<String> getLevelPictureIds() {
        return getLevelPictureIds(getLevelCount());
    }

    /**
     * Where deep-link pictures go in getLevelPictureIds(): just below the last level's pictures.
     */
    public static int getDeepLinkInsertIndex() {
        // With levels of 3, 4 and 2 pictures this is 7, the count of ids before the last level's;
        // with no levels it is 0.
        return levels.isEmpty() ? 0 : getLevelPictureIds(levels.size() - 1).size();
    }
}
