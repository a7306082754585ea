/*
 * Makes sure the PCG_MY_ART table exists, then adds the id of every picture in PCG_PICTURE_META
 * whose paint status is not NOT_START and which is not already in that table. Because ids already
 * present are skipped, running it again adds only newly started pictures.
 */
package com.norsalix.game.colorfy.model.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.norsalix.game.colorfy.model.picture.PictureItem;

public final class MyArtTable {
    // Creates PCG_MY_ART if needed and copies every started picture that is not yet in it.
    static void populateMyArt(SQLiteDatabase db) {
        String[] pictureIds;

        boolean isExist = false;
        // Looks in sqlite_master for a table with this name; a row means it already exists.
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + "PCG_MY_ART" + "'", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                isExist = true;
            }
            cursor.close();
        }
        if (!isExist) {
            PixelDbHelper.createMyArtTable(db);
        }
        // With no wildcards, "not like" acts as an inequality test against the NOT_START name.
        cursor = db.rawQuery("select ID from PCG_PICTURE_META where ID not in ("
                        + " select ID from PCG_MY_ART) and "
                        + "PAINT_STATUS not like '" + PictureItem.PaintStatus.NOT_START.toString() + "'",
                new String[0]);
        pictureIds = new String[cursor.getCount()];
        for (int i = 0; cursor.moveToNext(); i++) {
            pictureIds[i] = cursor.getString(0);
        }
        cursor.close();

        // All inserts run in one transaction with one compiled statement, whose bindings are
        // cleared before each id.
        db.beginTransaction();
        SQLiteStatement statement = db.compileStatement("INSERT INTO PCG_MY_ART( ID)VALUES(?)");
        int i = 0;
        while (i < pictureIds.length) {
            String id = pictureIds[i];
            statement.clearBindings();
            statement.bindString(1, id);
            statement.executeInsert();
            ++i;
        }
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
