/*
 * Runnable that resets the red dot of every picture meta row with one UPDATE through the DAO's
 * database, on whatever thread runs the task.
 */
package com.norsalix.game.colorfy.model.storage;

/**
 * Clears every red dot in the picture meta table in one statement.
 */
public final class ClearRedDotsTask implements Runnable {
    final PictureDao dao;

    public ClearRedDotsTask(PictureDao dao) {
        this.dao = dao;
    }

    @Override
    public final void run() {
        dao.database.execSQL(" update PCG_PICTURE_META"
                + " set RED_DOT = 0"
                + " where RED_DOT = 1");
    }
}
