/*
 * Stores each picture id of a list in PCG_USER_LEVEL_PICTURE with one shared level, inside a
 * single transaction on the thread that runs it; a null or empty list only logs the level.
 */
package com.norsalix.game.colorfy.model.storage;

import android.database.sqlite.SQLiteStatement;

import com.talsaria.logging.RecordLogger;

import java.util.List;

public final class SaveLevelTask implements Runnable {
    final PictureDao dao;
    final List ids;
    final int level;

    public SaveLevelTask(PictureDao dao, List ids, int level) {
        this.dao = dao;
        this.ids = ids;
        this.level = level;
    }

    @Override
    public final void run() {
        if (ids != null && ids.size() > 0) {
            dao.database.beginTransaction();
            SQLiteStatement insertStatement = dao.database.compileStatement("insert into PCG_USER_LEVEL_PICTURE(ID,LEVEL) values(?,?)");
            // Unchecked cast. A non-String element throws ClassCastException; the finally below
            // still closes the statement and ends the transaction.
            try {
                for (String id : (List<String>) ids) {
                    insertStatement.clearBindings();
                    insertStatement.bindString(1, id);
                    insertStatement.bindLong(2, level);
                    insertStatement.executeInsert();
                }
                // Marked successful only after every row is inserted, so a failure on any row
                // makes endTransaction roll back the whole batch.
                dao.database.setTransactionSuccessful();
            } finally {
                insertStatement.close();
                dao.database.endTransaction();
            }
        } else {
            RecordLogger.log("insert_user_level_picture_null_" + level);
        }
    }
}
