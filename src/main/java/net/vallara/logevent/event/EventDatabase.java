/*
 * Stores pending events in the SQLite table TABLE_APEVENTS and hands them out oldest first, so a
 * caller can process a batch and then delete it by id. Read methods never throw: a failed query is
 * logged and gives the rows read so far, or zero. Deletion runs in one transaction and, when
 * consent is granted, first copies the deleted rows not flagged NEED_TO_FIX into
 * TABLE_EVENTS_LOG_DEBUG. onCreate runs only when the database file is first created, and the
 * empty onUpgrade leaves existing tables as they are.
 */
package net.vallara.logevent.event;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.vallara.logevent.util.ConsentChecker;
import net.vallara.logevent.util.Logger;

import java.util.ArrayList;
import java.util.List;

public final class EventDatabase extends SQLiteOpenHelper {
    public int version = 0;
    /**
     * Kept for the consent check in deleteEvents.
     */
    private Context context;

    public EventDatabase(Context context) {
        // The file AppEvents.db at schema version 1 is opened lazily by the first
        // getReadableDatabase or getWritableDatabase call, which is also when onCreate runs.
        super(context, "AppEvents.db", null, 1);
        this.context = context;
    }

    /**
     * The index name is table_column_index, e.g. TABLE_APEVENTS_EVENT_ID_index, and IF NOT EXISTS
     * turns a repeat call into a no-op; both names are pasted into SQL, so they must be fixed
     * identifiers.
     */
    private static void createIndex(SQLiteDatabase database, String table, String column) {
        database.execSQL("CREATE INDEX IF NOT EXISTS " + table + "_" + column + "_index ON " + table + "(" + column + ");");
    }

    public final List<EventRecord> loadEvents() {
        List<EventRecord> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            // LIMIT 60 caps one batch, so once the returned ids are deleted the next call returns
            // the next 60 oldest.
            cursor = getReadableDatabase().rawQuery("SELECT EVENT_ID,EVENT_JSON,TIMESTAMP FROM TABLE_APEVENTS ORDER BY TIMESTAMP LIMIT 60", null);
            while (cursor.moveToNext()) {
                list.add(new EventRecord(cursor.getLong(cursor.getColumnIndex("EVENT_ID")), cursor.getString(cursor.getColumnIndex("EVENT_JSON")), cursor.getLong(cursor.getColumnIndex("TIMESTAMP"))));
            }
        } catch (Exception e) {
            // A failure part way through the loop still returns the records already added.
            Logger.logWithCaller("EventDBHelper.err:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * A null or empty list does nothing; otherwise the ids are joined into a comma list for
     * IN(...), e.g. ids 3, 7 and 9 give "3,7,9".
     */
    public final void deleteEvents(List<EventRecord> list) {
        if (list != null && list.size() != 0) {
            StringBuilder stringBuilder = new StringBuilder();
            for (EventRecord eventRecord : list) {
                stringBuilder.append(eventRecord.eventId);
                stringBuilder.append(",");
            }
            // Removes the trailing comma; the list is non-empty here, so at least one comma
            // exists.
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            SQLiteDatabase database = null;
            try {
                // Retries once after 10 ms to open the database for writing; a second failure is
                // thrown and logged below, and the events stay stored
                int failures = 0;
                while (true) {
                    try {
                        database = getWritableDatabase();
                        database.beginTransaction();
                        break;
                    } catch (SQLException e) {
                        if (++failures > 1) {
                            database = null;
                            throw e;
                        }
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
                if (ConsentChecker.isConsentGranted(this.context)) {
                    // The copy runs before the delete in the same transaction, so the rows still
                    // exist when selected; SELECT * relies on both tables having the same columns,
                    // which onCreate gives them.
                    database.execSQL("INSERT INTO TABLE_EVENTS_LOG_DEBUG  SELECT * FROM TABLE_APEVENTS WHERE EVENT_ID IN(" + stringBuilder + ") AND NEED_TO_FIX=0");
                }
                // Deletes every listed id, including rows flagged NEED_TO_FIX that were not
                // copied.
                database.execSQL("DELETE FROM TABLE_APEVENTS WHERE EVENT_ID IN(" + stringBuilder + ")");
                // Without this mark, endTransaction rolls back, so an exception from either
                // statement leaves both tables unchanged.
                database.setTransactionSuccessful();
            } catch (Exception e3) {
                Logger.logWithCaller("EventDBHelper.ignore:" + e3);
            } finally {
                if (database != null) {
                    // database is null only when no transaction was begun, so endTransaction is
                    // never called without a matching beginTransaction.
                    database.endTransaction();
                }
            }
        }
    }

    /**
     * Same as loadEvents but with no row limit, so the whole table is read into memory at once.
     */
    public final List<EventRecord> loadAllEvents() {
        List<EventRecord> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT EVENT_ID,EVENT_JSON,TIMESTAMP FROM TABLE_APEVENTS ORDER BY TIMESTAMP", null);
            while (cursor.moveToNext()) {
                list.add(new EventRecord(cursor.getLong(cursor.getColumnIndex("EVENT_ID")), cursor.getString(cursor.getColumnIndex("EVENT_JSON")), cursor.getLong(cursor.getColumnIndex("TIMESTAMP"))));
            }
        } catch (Exception e) {
            Logger.logWithCaller("EventDBHelper.err:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    public final int countEvents() {
        int i = 0;
        Cursor cursor = null;
        try {
            // The aggregate returns exactly one row, so the loop reads it once; a failed query
            // leaves the result at 0.
            cursor = getReadableDatabase().rawQuery("SELECT COUNT(EVENT_ID) FROM TABLE_APEVENTS", null);
            while (cursor.moveToNext()) {
                i = cursor.getInt(0);
            }
        } catch (Exception e) {
            Logger.logWithCaller("EventDBHelper.err:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return i;
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        // EVENT_ID autoincrements, so ids grow in insertion order; NEED_TO_FIX and ERROR_TIMES
        // default to 0, and deleteEvents copies only rows whose NEED_TO_FIX is still 0.
        database.execSQL("CREATE TABLE IF NOT EXISTS TABLE_APEVENTS (EVENT_ID INTEGER PRIMARY KEY AUTOINCREMENT, AP_ID INTEGER, URL TEXT, EVENT_JSON TEXT, CONFIG_JSON TEXT, TIMESTAMP LONG, NEED_TO_FIX INTEGER DEFAULT 0, ERROR_TIMES INTEGER DEFAULT 0,  CONSTRAINT EVENT_ID_unique UNIQUE (EVENT_ID))");
        createIndex(database, "TABLE_APEVENTS", "EVENT_ID");
        // TABLE_EVENTS_LOG_DEBUG is made even without consent: deleteEvents copies into it once
        // consent is granted, and onCreate does not run again later.
        database.execSQL("CREATE TABLE IF NOT EXISTS TABLE_EVENTS_LOG_DEBUG (EVENT_ID INTEGER PRIMARY KEY AUTOINCREMENT, AP_ID INTEGER, URL TEXT, EVENT_JSON TEXT, CONFIG_JSON TEXT, TIMESTAMP LONG, NEED_TO_FIX INTEGER DEFAULT 0, ERROR_TIMES INTEGER DEFAULT 0,  CONSTRAINT EVENT_ID_unique UNIQUE (EVENT_ID))");
        createIndex(database, "TABLE_APEVENTS", "EVENT_ID");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
