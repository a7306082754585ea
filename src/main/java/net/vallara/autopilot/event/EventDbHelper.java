/*
 * Stores events as JSON rows in an SQLite table and lets callers read, count, rewrite and delete
 * them. Reads go through queryEvents, which turns each row into an Event. getLatestEvent and
 * queryEventsExcluding return only rows whose NEED_TO_FIX flag is 0. When the app is debuggable, a
 * second table with the same layout keeps copies of deleted rows, and deleteEvents also forwards
 * each deleted event's JSON to the static clientMessenger. onCreate builds schema version 3
 * directly, and onUpgrade reaches it step by step.
 */
package net.vallara.autopilot.event;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.vallara.autopilot.core.JsonUtils;
import net.vallara.autopilot.utils.AppDebugChecker;
import net.vallara.autopilot.utils.DebugLog;

public final class EventDbHelper extends SQLiteOpenHelper {
    public Context context;
    public static Messenger serviceMessenger;
    /**
     * Set outside this class; deleteEvents sends to it only while it is non-null and its binder is
     * alive.
     */
    public static Messenger clientMessenger;

    public EventDbHelper(Context context) {
        // Version 3 here decides which onUpgrade steps run on an existing database.
        super(context, "AutoPilot.db", null, 3);
        this.context = context;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Shared layout for the event table and its debug copy; NEED_TO_FIX defaults to 0, so rows
        // inserted without it are returned by the NEED_TO_FIX=0 queries.
        String sqlTemplate =
                "CREATE TABLE IF NOT EXISTS %s " +
                        "(EVENT_ID INTEGER PRIMARY KEY AUTOINCREMENT, EVENT_JSON TEXT, TIMESTAMP LONG, NEED_TO_FIX INTEGER DEFAULT 0,  CONSTRAINT EVENT_ID_unique UNIQUE (EVENT_ID))";
        String tableName;
        tableName = "TABLE_EVENTS";
        db.execSQL(String.format(sqlTemplate, tableName));
        createIndex(db, tableName,
                "EVENT_ID");
        tableName = "TABLE_EVENTS_LOG_DEBUG";
        // The debug log table only exists in debug mode
        if (AppDebugChecker.isDebuggable(this.context)) {
            db.execSQL(String.format(sqlTemplate, tableName));
            createIndex(db, "TABLE_EVENTS",
                    "EVENT_ID");
        }
    }

    private static void createIndex(SQLiteDatabase db, String tableName, String indexAtr) {
        // The index name is built from table and column, e.g. TABLE_EVENTS_EVENT_ID_index, and IF
        // NOT EXISTS makes repeated calls harmless.
        db.execSQL("CREATE INDEX IF NOT EXISTS " + tableName + "_" + indexAtr + "_index ON " + tableName + "(" + indexAtr + ");");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String fromTo = "try to upgrade db from oldVersion:" + oldVersion +
                " to newVersion:" + newVersion;
        DebugLog.logMessage(fromTo);
        String sqlTemplate;
        // Steps run in sequence: setting oldVersion to 2 lets a version-1 database fall through to
        // the next step as well.
        if (oldVersion == 1) {
            sqlTemplate = "ALTER TABLE TABLE_EVENTS ADD COLUMN NEED_TO_FIX INTEGER DEFAULT 0;";
            DebugLog.logMessage("sql:" + sqlTemplate);
            db.execSQL(sqlTemplate);
            DebugLog.logMessage("upgrade to 2 succeed.");
            oldVersion = 2;
        }
        if (oldVersion == 2) {
            // The debug table is created only for debuggable builds, as in onCreate.
            if (AppDebugChecker.isDebuggable(this.context)) {
                db.execSQL("CREATE TABLE IF NOT EXISTS TABLE_EVENTS_LOG_DEBUG (EVENT_ID INTEGER PRIMARY KEY AUTOINCREMENT, EVENT_JSON TEXT, TIMESTAMP LONG, NEED_TO_FIX INTEGER DEFAULT 0,  CONSTRAINT EVENT_ID_unique UNIQUE (EVENT_ID))");
                createIndex(db, "TABLE_EVENTS", "EVENT_ID");
            }
            DebugLog.logMessage("upgrade to 3 succeed.");
        }
    }

    /**
     * Runs raw SQL and maps each row by column name, so the query must select EVENT_ID, EVENT_JSON
     * and TIMESTAMP. Any error, including unparsable JSON, is logged and the rows read so far are
     * returned; the result is never null.
     */
    public final List<Event> queryEvents(String sql) {
        List<Event> ret = new ArrayList<>();
        String tag = "EventDBHelper";
        Cursor cursor = null;
        try {
            cursor = getWritableDatabase().rawQuery(sql, null);
            while (cursor.moveToNext()) {
                ret.add(new Event(cursor.getLong(cursor.getColumnIndex("EVENT_ID")), cursor.getString(cursor.getColumnIndex("EVENT_JSON")), cursor.getLong(cursor.getColumnIndex("TIMESTAMP"))));
            }
        } catch (Exception e) {
            DebugLog.logMessage(tag + ".err:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    public final Event getLatestEvent() {
        // Newest event by TIMESTAMP among unflagged rows; null when there is none.
        List<Event> events = queryEvents(
                "SELECT EVENT_ID,EVENT_JSON,TIMESTAMP" +
                        " FROM " + "TABLE_EVENTS" + " WHERE NEED_TO_FIX=" +
                        0 + " " + " ORDER BY TIMESTAMP desc LIMIT 1");
        return events.isEmpty() ? null : events.get(0);
    }

    /**
     * Writes each event's current JSON back to its row and clears NEED_TO_FIX, all in one
     * transaction. A failing row is logged and skipped, and the transaction is still committed for
     * the rest.
     */
    public final void markEventsFixed(List<Event> events) {
        String sql = "UPDATE " + "TABLE_EVENTS" +
                " set EVENT_JSON = ?, NEED_TO_FIX = 0 WHERE EVENT_ID = ?";
        SQLiteDatabase db = null;
        SQLiteStatement statement = null;
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            statement = db.compileStatement(sql);
            for (Event event : events) {
                JsonObject json = event.json;
                try {
                    statement.bindString(1, json.toString());
                    statement.bindLong(2, event.eventId);
                    statement.execute();
                    // Clearing the bindings lets the one compiled statement be reused for the next
                    // event.
                    statement.clearBindings();
                } catch (Exception e) {
                    DebugLog.logMessage("insertEvent err:" + e.getMessage() + " json:" + JsonUtils.toJsonString(json));
                }
            }
            db.setTransactionSuccessful();
        } finally {
            if (statement != null) {
                statement.close();
            }
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * Counts every row, flagged or not; returns 0 if the query fails.
     */
    public final int countEvents() {
        int count = 0;
        String tag = "EventDBHelper";
        Cursor cursor = null;
        try {
            String sql = "SELECT COUNT(EVENT_ID) FROM TABLE_EVENTS";
            cursor = getReadableDatabase().rawQuery(sql, null);
            while (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            DebugLog.logMarker(tag + ".err:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Lists unflagged events oldest first, leaving out the given ones. For ids 3 and 7 the clause
     * becomes " AND EVENT_ID NOT IN(3,7) ", and an empty list adds no clause at all.
     */
    public final List<Event> queryEventsExcluding(List<Event> excludeEvents) {
        StringBuilder sql = new StringBuilder("SELECT EVENT_ID,EVENT_JSON,TIMESTAMP FROM " + "TABLE_EVENTS" + " " + "WHERE NEED_TO_FIX=" + 0 + " ");
        if (excludeEvents.size() > 0) {
            sql.append(" AND EVENT_ID NOT IN(");
            Iterator iterator = excludeEvents.iterator();
            while (iterator.hasNext()) {
                sql.append(((Event) iterator.next()).eventId);
                sql.append(",");
            }
            // Drops the comma after the last id.
            sql.deleteCharAt(sql.length() - 1);
            sql.append(") ");
        }
        sql.append(" ORDER BY TIMESTAMP");
        return queryEvents(sql.toString());
    }

    public final void deleteEvents(List<Event> events) {
        // The early return also keeps deleteCharAt below from running on an empty builder, which
        // would throw.
        if (events == null || events.size() == 0) return;
        StringBuilder eventIds = new StringBuilder();
        Iterator iterator = events.iterator();
        while (iterator.hasNext()) {
            Event item = (Event) iterator.next();
            eventIds.append(item.eventId).append(",");
            // In debug mode, forward each deleted event to the debug client
            if (AppDebugChecker.isDebuggable(this.context)) {
                try {
                    // Each message carries the event JSON under the key "data" in a Bundle set as
                    // msg.obj; send failures are only printed.
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putString("data", item.json.toString());
                    msg.obj = data;
                    if (clientMessenger != null && clientMessenger.getBinder().isBinderAlive()) {
                        clientMessenger.send(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        eventIds.deleteCharAt(eventIds.length() - 1);
        SQLiteDatabase db = null;
        String tag = "EventDBHelper";
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            // Copying before deleting, inside the same transaction, keeps the debug table in step
            // with what was removed; only unflagged rows are copied.
            if (AppDebugChecker.isDebuggable(this.context)) {
                db.execSQL(String.format("INSERT INTO %s  SELECT * FROM %s WHERE EVENT_ID IN(%s) AND NEED_TO_FIX=0", new Object[]{"TABLE_EVENTS_LOG_DEBUG", "TABLE_EVENTS", eventIds}));
            }
            // Deletes by id whether a row is flagged or not; an error rolls back both statements
            // and is only logged.
            db.execSQL(String.format("DELETE FROM %s WHERE EVENT_ID IN(%s)", new Object[]{"TABLE_EVENTS", eventIds}));
            db.setTransactionSuccessful();
        } catch (Exception e2) {
            DebugLog.logMessage(tag + ".ignore:" + e2);
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }
}
