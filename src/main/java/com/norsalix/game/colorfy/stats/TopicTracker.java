/*
 * Maps where a picture was opened from, and how it was unlocked, to tracker topics, and reports
 * picture completion and abandonment to up to two topics. topicIdForPicture gives one fixed topic
 * id for each listed draw source kind. getTagForEvent returns a remote-config topic key only when
 * the unlock source matches one specific draw-source topic. The report methods send a time value
 * or a count event to each non-empty id among the first two passed.
 */
package com.norsalix.game.colorfy.stats;

import android.text.TextUtils;

import com.talsaria.autopilot.EventTracker;
import com.norsalix.game.colorfy.activities.navigation.ActivityLauncher;
import com.norsalix.game.colorfy.config.RemoteConfigKeys;
import com.norsalix.game.colorfy.model.PictureInfo;

public final class TopicTracker {
    /**
     * These three keys are read from RemoteConfigKeys once, when this class is initialized.
     */
    private static final String loginTopicKey = RemoteConfigKeys.loginTopic;
    private static final String completeTopicKey = RemoteConfigKeys.completeTopic;
    private static final String levelUpTopicKey = RemoteConfigKeys.levelUpTopic;

    public static String topicIdForPicture(ActivityLauncher.DrawSource drawSource) {
        // Returns null for a null source or any kind not listed. LEVEL_MAIN and
        // LEVEL_DAILY_CHALLENGE share one id.
        if (drawSource != null) {
            switch (drawSource.sourceId) {
                case ActivityLauncher.DrawSource.DrawSourceKind.MY_ART:
                    return "topic-74nv20evf";
                case ActivityLauncher.DrawSource.DrawSourceKind.COMPLETE_RECOMMEND:
                    return "topic-74nv41b9h";
                case ActivityLauncher.DrawSource.DrawSourceKind.LEVEL_MAIN:
                case ActivityLauncher.DrawSource.DrawSourceKind.LEVEL_DAILY_CHALLENGE:
                    return "topic-74nv0vppe";
                case ActivityLauncher.DrawSource.DrawSourceKind.DAILY_CHANGE:
                    return "topic-74nv350pg";
            }
        }
        return null;
    }

    public static String getTagForEvent(PictureInfo.UnlockSource unlockSource, ActivityLauncher.DrawSource drawSource) {
        String topicIdForDrawSource = topicIdForPicture(drawSource);
        // unlockSource must not be null, because switching on a null enum throws. For example,
        // LOGIN with a LEVEL_MAIN source gives the login key, LOGIN with MY_ART gives null, and
        // COMPLETE only matches COMPLETE_RECOMMEND.
        switch (unlockSource) {
            case LOGIN:
                if (TextUtils.equals(topicIdForDrawSource, "topic-74nv0vppe")) {
                    return loginTopicKey;
                }
                break;
            case LEVEL_UP:
                if (TextUtils.equals(topicIdForDrawSource, "topic-74nv0vppe")) {
                    return levelUpTopicKey;
                }
                break;
            case COMPLETE:
                if (TextUtils.equals(topicIdForDrawSource, "topic-74nv41b9h")) {
                    return completeTopicKey;
                }
                break;
        }
        return null;
    }

    // Only the first two topic ids are reported.
    public static void reportPictureCompleteTime(int time, String... topicIds) {
        // Index 1 is always read, so callers must pass at least two ids. A null or empty entry is
        // skipped, so null can fill an unused slot.
        for (int index = 0; index < 2; index++) {
            String topicId = topicIds[index];
            if (!TextUtils.isEmpty(topicId)) {
                EventTracker.getInstance();
                // Each non-empty topic gets the same completion time as its value.
                EventTracker.logTopicValue(topicId, "picture_complete_time", time, EventTracker.EventScope.LifeTime);
            }
        }
    }

    public static void reportPictureCompleteCount(String... topicIds) {
        // Needs at least two ids, like the method above. This one logs a count event without a
        // value.
        for (int index = 0; index < 2; index++) {
            String topicId = topicIds[index];
            if (!TextUtils.isEmpty(topicId)) {
                EventTracker.getInstance();
                EventTracker.logTopicEvent(topicId, "picture_complete_count", EventTracker.EventScope.LifeTime);
            }
        }
    }

    public static void reportPictureAbandonTime(int abandonTime, String... topicIds) {
        // Needs at least two ids. Each non-empty topic gets the abandon time as its value.
        for (int index = 0; index < 2; index++) {
            String topicId = topicIds[index];
            if (!TextUtils.isEmpty(topicId)) {
                EventTracker.getInstance();
                EventTracker.logTopicValue(topicId, "picture_abandon_time", abandonTime, EventTracker.EventScope.LifeTime);
            }
        }
    }

    public static void reportPictureAbandonCount(String... topicIds) {
        // Needs at least two ids. It logs one abandon event for each non-empty topic, and null or
        // empty entries are skipped.
        for (int index = 0; index < 2; index++) {
            String topicId = topicIds[index];
            if (!TextUtils.isEmpty(topicId)) {
                EventTracker.getInstance();
                EventTracker.logTopicEvent(topicId, "picture_abandon_count", EventTracker.EventScope.LifeTime);
            }
        }
    }
}
