/*
 * Removes a picture id from PCG_MY_ART on whichever thread runs it, deleting only when isMyArt
 * finds the id, which is bound as an argument.
 */
package com.norsalix.game.colorfy.model.storage;

public final class ResetTask implements Runnable {
    final PictureDao dao;
    final String id;

    public ResetTask(PictureDao dao, String id) {
        this.dao = dao;
        this.id = id;
    }

    @Override
    public final void run() {
        if (dao.isMyArt(id)) {
            dao.database.execSQL("delete from PCG_MY_ART where ID=?", new Object[]{id});
        }
    }
}
