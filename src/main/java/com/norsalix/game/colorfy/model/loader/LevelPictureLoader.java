/*
 * A static entry point that passes the ids straight to the picture manager's lookup and returns
 * its list unchanged.
 */
package com.norsalix.game.colorfy.model.loader;

import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.model.picture.PictureManager;

import java.util.List;

/**
 * Turns level picture ids into the loaded pictures, keeping their order; ids the catalogue does
 * not hold are left out.
 */
public final class LevelPictureLoader {
    private LevelPictureLoader() {
    }

    public static List<PictureInfo> loadPictures(List<String> ids) {
        return PictureManager.getInstance().getPictures(ids);
    }
}
