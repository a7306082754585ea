/*
 * Steps for leaving a drawing unfinished. prepare stamps the round's end with the current time.
 * logExit looks up the picture and logs the abandon event with the picture's status at that
 * moment.
 */
package com.norsalix.game.colorfy.helper;

import com.norsalix.game.colorfy.activities.navigation.ActivityLauncher.DrawSource;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.model.picture.PictureManager;
import com.norsalix.game.colorfy.stats.EventLogger;
import com.norsalix.game.colorfy.stats.RoundLog;

/**
 * Leaving the drawing screen before the picture is done: the round is closed and the exit logged
 * as an abandon.
 */
public final class ExitHelper {

    private ExitHelper() {
    }

    public static void prepare() {
        RoundLog.finishRound(System.currentTimeMillis());
    }

    public static void logExit(String pictureId, DrawSource source) {
        PictureInfo picture = PictureManager.getInstance().getPicture(pictureId);
        // The id must name a picture PictureManager knows, since its status is read directly.
        EventLogger.logPictureAbandon(true, picture, picture.getStatus(), source);
    }
}
