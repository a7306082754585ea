/*
 * Runnable that, under the manager's monitor, appends one step to the sequence file and then
 * rewrites the given pen-data slots, so that manager's synchronized loads cannot run between the
 * two writes.
 */
package com.norsalix.game.colorfy.model;

import java.util.List;

public final class SaveAllTask implements Runnable {

    final PictureFileManager manager;

    final String path;

    final short value;

    final List slots;

    public SaveAllTask(PictureFileManager manager, String path, short value, List slots) {
        this.manager = manager;
        this.path = path;
        this.value = value;
        this.slots = slots;
    }

    @Override
    public final void run() {
        long start = System.currentTimeMillis();
        synchronized (manager) {
            PictureFileManager.appendSequenceStep(path, value);
            PictureFileManager.savePenData(path, slots);
        }
    }
}
