/*
 * Fills three recommendation cards after a picture is completed, fetching the data off the main
 * thread and binding it on the main thread. getRecommendData asks the recommender for three
 * pictures on the database thread and posts the result to the main looper. There,
 * setRecommendViewData binds each non-null slot to its card and logs one record per shown picture,
 * then the overall show events. The public destroyed flag is checked before binding, so setting it
 * stops a pending post from touching the cards.
 */
package com.norsalix.game.colorfy.activities.level;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.art.color.number.coloring.book.cn.R;
import com.talsaria.autopilot.EventTracker;
import com.tormerio.commons.config.ConfigReader;
import com.norsalix.game.colorfy.config.RemoteConfigKeys;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.model.level.UserLevel;
import com.norsalix.game.colorfy.model.picture.PictureManager;
import com.norsalix.game.colorfy.model.recommend.PictureRecommender;
import com.norsalix.game.colorfy.stats.EventLogger;
import com.norsalix.game.colorfy.stats.RoundStats;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CompleteRecommendLayout extends LinearLayout implements View.OnClickListener {
    private CompleteRecommendItemView.Callback itemCallback;
    private CompleteRecommendItemView firstItem;
    private CompleteRecommendItemView secondItem;
    private CompleteRecommendItemView thirdItem;
    /**
     * Set when the view with id btn is clicked; onClick never clears it.
     */
    private boolean buttonClicked;
    private ActionListener actionListener;
    public boolean destroyed;

    /**
     * Bumps the session counter, then records the image id tagged with source complete_recommend;
     * it runs once for each card that gets a picture.
     */
    private static void logRecommendEvent(String imageId) {
        RoundStats.incrementSessionCount();
        Map<String, String> attributes = new HashMap();
        attributes.put("", imageId);
        attributes.put("source", "complete_recommend");
        RoundStats.addEventRecord(attributes);
    }

    private void getRecommendData() {
        PictureManager.getInstance().runInDatabaseThread(() -> {
            // Runs on the database thread; the list may be shorter than three or hold nulls, which
            // setRecommendViewData checks slot by slot.
            final List pictures = PictureRecommender.getRecommendations(3);
            (new Handler(Looper.getMainLooper())).post(() -> {
                // The post can run after the layout has been torn down; destroyed skips both the
                // binding and the lifetime count.
                if (!destroyed) {
                    setRecommendViewData(pictures);

                    EventTracker.getInstance();
                    // Adds the number of fetched pictures to the lifetime picture_show value, e.g.
                    // 2 when only two came back.
                    EventTracker.logTopicValue(RemoteConfigKeys.eventTopic, "picture_show", pictures.size(), EventTracker.EventScope.LifeTime);
                }
            });
        });

    }

    /**
     * True when the user's current level is at least the int read from ConfigReader.
     */
    private boolean getUnlockLevelSwitch() {
        UserLevel userLevel = UserLevel.Instance;
        return UserLevel.getUserLevel() >= ConfigReader.getInt(3, new String[]{});
    }

    /**
     * Slots are filled by index, so a null at index 1 leaves the second card unbound while index 2
     * still fills the third. The summary record and the compl_recom_show event are sent even when
     * the list is empty.
     */
    private void setRecommendViewData(List<PictureInfo> pictures) {
        if (pictures.size() > 0 && pictures.get(0) != null) {
            PictureInfo firstPicture = pictures.get(0);
            firstItem.bind(firstPicture, itemCallback);
            logRecommendEvent(firstPicture.getId());
        }

        if (pictures.size() > 1 && pictures.get(1) != null) {
            PictureInfo secondPicture = pictures.get(1);
            secondItem.bind(secondPicture, itemCallback);
            logRecommendEvent(secondPicture.getId());
        }

        if (pictures.size() > 2 && pictures.get(2) != null) {
            PictureInfo thirdPicture = pictures.get(2);
            thirdItem.bind(thirdPicture, itemCallback);
            logRecommendEvent(thirdPicture.getId());
        }

        EventLogger.logCompleteRecord(pictures);
        EventLogger.logCustomTopicEvent("compl_recom_show");
    }

    public final void onClick(View v) {
        if (v.getId() == R.id.btn) {
            this.buttonClicked = true;
        }

    }

    public final void setActionListener(CompleteRecommendLayout.ActionListener listener) {
        this.actionListener = listener;
    }

    protected CompleteRecommendLayout() {
        super(null);
    }

    public interface ActionListener {}
}
