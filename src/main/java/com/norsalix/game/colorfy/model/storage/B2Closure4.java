package com.norsalix.game.colorfy.model.storage;

/**
 * Clears every red dot in the picture meta table in one statement.
 */
public final class B2Closure4 implements Runnable {
    final PictureDao dao;

    public B2Closure4(PictureDao dao) {
        this.dao = dao;
    }

    @Override
    public final void run() {
        dao.database.execSQL(" update PCG_PICTURE_META"
                + " set RED_DOT = 0"
                + " where RED_DOT = 1");
    }
}
