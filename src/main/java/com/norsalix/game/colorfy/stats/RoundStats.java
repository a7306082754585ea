/*
 * Counts rounds and sessions in memory and turns picture activity into tracker events.
 * reportRoundEvent counts level-up and login pictures separately and logs a value of 10 for every
 * tenth picture of either kind. recordPictureShown passes each new picture name, along with the
 * previous one, to EventLogger. addEventRecord buffers records and hands off to EventLogger once
 * twenty have gathered. recordRecommendPicture logs each recommended picture at most once per day,
 * keeping the ids and a save time in the "recommend_picture_home_show" file.
 */
package com.norsalix.game.colorfy.stats;

import com.talsaria.autopilot.EventTracker;
import com.talsaria.util.SpUtils;
import com.tormerio.app.framework.HSApplication;
import com.norsalix.game.colorfy.config.RemoteConfigKeys;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.util.ScreenUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RoundStats {

    private static int roundCount;
    private static int levelUpEvents;
    private static int loginEvents;
    /**
     * Null until the first recordPictureShown, so the first conversion logged has no previous
     * picture.
     */
    private static String lastPictureName;
    private static List<Map<String, String>> eventRecords = new ArrayList<>();
    private static int sessionCount;

    public static void incrementRoundCount() {
        roundCount++;
    }

    public static void reportRoundEvent(PictureInfo pictureToDraw) {
        if (pictureToDraw != null) {
            if (pictureToDraw.getSource().equals(PictureInfo.UnlockSource.LEVEL_UP)) {
                // Ten LEVEL_UP pictures make one event with value 10.0, and the counter then
                // starts again from 0. The ninth call logs nothing; the tenth logs and resets the
                // counter.
                if (++levelUpEvents >= 10) {
                    EventTracker.getInstance();
                    EventTracker.logTopicValue(RemoteConfigKeys.levelUpTopic, "picture_show", 10.0, EventTracker.EventScope.LifeTime);
                    levelUpEvents = 0;
                }
            } else if (pictureToDraw.getSource().equals(PictureInfo.UnlockSource.LOGIN) && ++loginEvents >= 10) {
                EventTracker.getInstance();
                EventTracker.logTopicValue(RemoteConfigKeys.loginTopic, "picture_show", 10.0, EventTracker.EventScope.LifeTime);
                loginEvents = 0;
            }
        }
    }

    public static void recordPictureShown(String pictureName) {
        if (HSApplication.get() != null) {
            EventLogger.logPageConversion(pictureName, lastPictureName);
        }
        // Updated even when HSApplication.get() is null, so the next conversion still pairs with
        // this name.
        lastPictureName = pictureName;
    }

    public static void addEventRecord(Map<String, String> pictureEventRecord) {
        eventRecords.add(pictureEventRecord);
        // The check is >= rather than ==, so once twenty records are buffered, every later add
        // calls logPictureShow again until clearEventRecords empties the list.
        if (eventRecords.size() >= 20) {
            EventLogger.logPictureShow();
        }
    }

    public static int getRoundCount() {
        return roundCount;
    }

    public static void recordRecommendPicture(String pictureId) {
        // A save time of 0 means no recommended picture has been recorded yet.
        long saveTime = SpUtils.getLongInFile("recommend_picture_home_show", "recommend_picture_save_time", 0);
        boolean hasShown;
        if (saveTime == 0) {
            hasShown = false;
        } else if (ScreenUtils.daysBetween(saveTime, System.currentTimeMillis()) == 0) {
            Set<String> stringSet = SpUtils.getStringSetInFile("recommend_picture_home_show", "recommend_picture_ids", new HashSet<>());
            hasShown = stringSet.contains(pictureId);
        } else {
            // The saved ids only count for the day they were saved on.
            SpUtils.putStringSetInFile("recommend_picture_home_show", "recommend_picture_ids", new HashSet<>());
            hasShown = false;
        }
        if (!hasShown) {
            EventTracker.getInstance();
            EventTracker.logTopicValue(RemoteConfigKeys.recommendTopic, "home_picture_show", 1.0, EventTracker.EventScope.LifeTime);
            // The set is read again and copied before the id is added, so the set read back is
            // never changed in place. The save time is then refreshed, which moves the one-day
            // window to this show.
            Set<String> shownPictureIds = SpUtils.getStringSetInFile("recommend_picture_home_show", "recommend_picture_ids", new HashSet<>());
            Set<String> pictureIdsToSave = new HashSet<>(shownPictureIds);
            pictureIdsToSave.add(pictureId);
            SpUtils.putStringSetInFile("recommend_picture_home_show", "recommend_picture_ids", pictureIdsToSave);
            SpUtils.putLongInFile("recommend_picture_home_show", "recommend_picture_save_time", System.currentTimeMillis());
        }
    }

    public static void incrementSessionCount() {
        sessionCount++;
    }

    public static int getSessionCount() {
        return sessionCount;
    }

    public static void resetSessionCount() {
        sessionCount = 0;
    }

    public static List<Map<String, String>> getEventRecords() {
        // Returns the live buffer rather than a copy, so changes a caller makes also change what
        // addEventRecord counts.
        return eventRecords;
    }

    public static void clearEventRecords() {
        eventRecords.clear();
    }
}
