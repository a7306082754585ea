/*
 * Runnable that savePicture posts to the main looper; it looks up the picture whose id it holds in
 * path and calls setFree(true) on it.
 */
package com.norsalix.game.colorfy.model;

import com.norsalix.game.colorfy.model.picture.PictureManager;

final class MarkCompletedTask implements Runnable {

    final PictureFileManager manager;

    final String path;

    MarkCompletedTask(PictureFileManager manager, String path) {
        this.manager = manager;
        this.path = path;
    }

    @Override
    public final void run() {
        PictureInfo drawInfo = PictureManager.getInstance().getPicture(path);
        drawInfo.setFree(true);
    }
}
