/*
 * Holds SqlType names for SQL column types; PixelDbHelper concatenates them into ALTER statements,
 * which uses each constant's name, not sqlName.
 */
package com.norsalix.game.colorfy.model.storage;

import android.provider.BaseColumns;

public final class DbSchema implements BaseColumns {
    public static enum SqlType {
        Int("integer"),
        text("TEXT"),
        NULL("NULL"),
        REAL("REAL"),
        BLOB("BLOB"),
        Double("DOUBLE"),
        string64("varchar(64)"),;

        String sqlName;

        private SqlType(String sqlName) {
            this.sqlName = sqlName;
        }
    }
}
