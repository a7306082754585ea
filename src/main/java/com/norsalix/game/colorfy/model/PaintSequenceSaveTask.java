/*
 * Runnable that writes the given slots to the picture's pen-data file while holding the manager's
 * monitor, so that manager's synchronized loads and other tasks locking it cannot overlap the
 * write.
 */
package com.norsalix.game.colorfy.model;

import java.util.List;

public final class PaintSequenceSaveTask implements Runnable {

    final PictureFileManager manager;

    final String path;

    final List slots;

    public PaintSequenceSaveTask(PictureFileManager manager, String path, List slots) {
        this.manager = manager;
        this.path = path;
        this.slots = slots;
    }

    @Override
    public final void run() {
        synchronized (manager) {
            PictureFileManager.savePenData(path, slots);
        }
    }
}
