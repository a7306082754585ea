/*
 * Tracks My Art's red dot through a public static count that other code changes; hasRedDot only
 * reads it. The lazily created singleton carries a showing flag: resume sets it, and the next
 * pause clears it and calls setFinished(false) on every My Art picture.
 */
package com.norsalix.game.colorfy.model;

import com.norsalix.game.colorfy.model.picture.PictureManager;
import com.tormerio.commons.event.EventCenter;

/**
 * Counts the pictures that carry My Art's red dot (PictureItem keeps count in step). When the
 * count moves between 0 and 1, "my_art_red_dot_changed" is broadcast. Leaving My Art (pause after
 * resume) clears the dots the user has now seen.
 */
public final class ActiveCounter {
    public static int count;
    private static ActiveCounter instance;
    private boolean showing;

    private ActiveCounter() {
    }

    public static synchronized ActiveCounter getInstance() {
        if (instance == null) {
            instance = new ActiveCounter();
        }
        return instance;
    }

    public static void onActiveStateChanged() {
        // Broadcasts on every call with no payload, so checking whether the count really moved
        // between 0 and 1 is up to the caller.
        EventCenter.broadcast("my_art_red_dot_changed", null);
    }

    public boolean hasRedDot() {
        return count > 0;
    }

    public void resume() {
        showing = true;
    }

    public void pause() {
        // A pause without a resume before it, or a second pause in a row, returns before touching
        // any picture.
        if (!showing) {
            return;
        }
        showing = false;
        for (PictureInfo picture : PictureManager.getInstance().getMyArtPictures()) {
            picture.setFinished(false);
        }
    }
}
