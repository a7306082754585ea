/*
 * Handles the messages sent to EventManager's Trident handler, one at a time on that thread.
 * Message 1 stores an event row, caps the table and may schedule message 2. Message 2 uploads all
 * stored events when the GDPR state is known and the network is up; otherwise it registers a
 * one-shot connectivity receiver, which later sends message 3. Message 3 requests message 2 unless
 * one is already queued, and message 4 touches CountryCodeManager at start-up. Uploads are
 * debounced: any queued message 2 is removed before a new one is scheduled 200 ms later.
 */
package net.vallara.logevent.inner;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.tormerio.commons.country.CountryCodeManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import com.google.gson.JsonObject;

import net.vallara.logevent.event.EventDatabase;
import net.vallara.logevent.util.ConsentChecker;
import net.vallara.logevent.util.JsonFormatter;
import net.vallara.logevent.util.Logger;
import net.vallara.logevent.util.SessionPrefs;

final class MessageHandlerCallback implements Handler.Callback {
    final EventManager manager;

    MessageHandlerCallback(EventManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case 1: {
                // The message obj is the JsonObject built by enqueueEvent; its event name decides
                // which upload triggers apply.
                String ev_type = ((JsonObject) message.obj).getAsJsonObject("event").get("name").getAsString();
                try {
                    if (ev_type.equals("session_start")) {
                        //如果数据库中有数据没有提交，则先提交数据库，再提交session_start事件
                        if(manager.storage.loadEvents().size() >0) {
                            // The delayed upload runs after this handler returns, so the
                            // session_start row inserted below is already stored and goes out with
                            // the older rows.
                            manager.handler.removeMessages(2);
                            manager.handler.sendMessageDelayed(manager.handler.obtainMessage(2, ev_type), 200L);
                        }
                    }

                    EventDatabase db = manager.storage;
                    JsonObject paraJson = ((JsonObject) message.obj).getAsJsonObject("event");
                    boolean needToFix = false;
                    // A needToFix flag inside the event is stored as 1 or 0; a value that is not a
                    // boolean leaves it at 0.
                    if (paraJson.has("needToFix")) {
                        try {
                            needToFix = paraJson.get("needToFix").getAsBoolean();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Cursor cursor = null;
                    long cnt = 0;
                    try {
                        //查询记录
                        SQLiteDatabase db1 = db.getReadableDatabase();
                        cursor = db1.rawQuery("SELECT COUNT(EVENT_ID) FROM TABLE_APEVENTS", null);

                        while (cursor.moveToNext()) {
                            cnt = cursor.getInt(0);
                        }
                    } catch (Exception ex) {
                        Logger.logWithCaller("EventDBHelper.err:" + ex.getMessage());
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    // Keeps at most the newest 3000 rows by TIMESTAMP. With 3005 rows, the rows
                    // past offset 3000 in newest-first order are deleted, which are the 5 oldest.
                    // The count used here is the one read before this insert.
                    if (cnt > 3000) {
                        StringBuilder builder = new StringBuilder("DELETE FROM TABLE_APEVENTS")
                                .append(" WHERE (SELECT COUNT(EVENT_ID) FROM TABLE_APEVENTS)> 3000")
                                .append(" AND EVENT_ID IN (SELECT EVENT_ID FROM TABLE_APEVENTS ORDER BY TIMESTAMP desc")
                                .append(" LIMIT (SELECT COUNT (EVENT_ID) FROM TABLE_APEVENTS) OFFSET 3000 ) ");
                        try {
                            SQLiteDatabase db2 = db.getWritableDatabase();
                            db2.execSQL(builder.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // version also serves as the retry counter for opening the transaction. It is
                    // bound to ERROR_TIMES, so a row stored on the first try gets 0 and a row
                    // stored after one retry gets 1.
                    db.version = 0;
                    SQLiteDatabase sqLiteDatabase = null;
                    SQLiteStatement insertStmt;

                    try {
                        // Retries once after 10 ms to obtain a writable database with an open
                        // transaction; a second failure is thrown and this event is not stored.
                        while (true) {
                            try {
                                //保存log event到数据库
                                sqLiteDatabase = db.getWritableDatabase();
                                sqLiteDatabase.beginTransaction();
                            } catch (SQLException e) {
                                //数据库异常，稍后重试
                                db.version++;
                                if (db.version > 1) {
                                    throw e;
                                }

                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                }
                                continue;
                            }

                            // Only columns 4 to 7 are bound, so AP_ID, URL and CONFIG_JSON stay
                            // NULL for rows written here.
                            insertStmt = sqLiteDatabase.compileStatement("INSERT INTO TABLE_APEVENTS(AP_ID,URL,CONFIG_JSON,EVENT_JSON,NEED_TO_FIX,TIMESTAMP,ERROR_TIMES) values(?,?,?,?,?,?,?)");
                            break;
                        }

                        try {
                            //把log事件序列化保存，bindString是从1开始的
                            insertStmt.bindString(4, paraJson.toString());
                            insertStmt.bindLong(5, needToFix ? 1 : 0);
                            insertStmt.bindLong(6, System.currentTimeMillis());
                            insertStmt.bindLong(7, db.version);
                            insertStmt.executeInsert();
                            insertStmt.clearBindings();
                        } catch (Exception e) {
                            //写数据库异常
                            Logger.logWithCaller("insertEvent err:" + e.getMessage() + " json:" + JsonFormatter.formatJson(paraJson));

                        } finally {
                            if (insertStmt != null) {
                                insertStmt.close();
                            }
                        }

                        //设置事务标志为成功，当结束事务时就会提交事务
                        sqLiteDatabase.setTransactionSuccessful();
                    } finally {
                        if (sqLiteDatabase != null) {
                            sqLiteDatabase.endTransaction();
                        } /* end transaction */
                    }


                    // The upload reason here is "storage_600". Removing any queued message 2 first
                    // keeps only one upload pending.
                    if (manager.storage.countEvents() >= 600) {
                        //如果数据库中记录个数大于等于600，则触发提交数据库里面的数据
                        manager.handler.removeMessages(2);
                        manager.handler.sendMessageDelayed(manager.handler.obtainMessage(2, "storage_600"), 200L);
                    }

                    Logger.logWithCaller("Trident insert to db jsonObj " + message.obj.toString());
                } catch (Exception ex) {
                    // Any failure while storing is logged and swallowed, so the upload triggers
                    // below still run.
                    Logger.error("Trident insert to db" + ex.getMessage());
                }

                //延时一段时间提交到网络
                if (ev_type.equals("session_end")
                        || ev_type.equals("ad_click")
                        || ev_type.equals("set_gdpr")
                        ) {

                    //一定时间后如果没有新的并发数据则提交
                    manager.handler.removeMessages(2);
                    // Each of these events restarts the 200 ms timer. For example, session_end
                    // followed 100 ms later by ad_click gives one upload at about 300 ms, with
                    // reason "ad_click".
                    manager.handler.sendMessageDelayed(manager.handler.obtainMessage(2, ev_type), 200L);
                }
                break;
            }
            case 2: {
                //GDPR 状态尚未初始化时不提交
                if (SessionPrefs.getGdprConsentGranted(manager.context) == null) {
                    // The message is dropped while the GDPR state is null; nothing reschedules it,
                    // so the stored rows wait for the next trigger.
                    return false;
                }

                if(ConsentChecker.isNetworkAvailable(manager.context)) {
                    String ev_type = (String) message.obj;
                    // obj is the reason string that uploadEvents sends as request_reason.
                    EventManager.uploadAllEvents(manager, ev_type);
                } else {
                    //网络不可用时，等待网络连接变化后再提交
                    if(manager.connectivityReceiver == null) {
                        final String ev_type = (String) message.obj;
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                        // The receiver is registered without a Handler, so onReceive runs on the
                        // app's main thread; it hands the upload back to the Trident thread
                        // through message 3.
                        manager.connectivityReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                Logger.logWithCaller("broadcastReceiver--------->:" + intent.getAction());
                                switch (intent.getAction()) {
                                    case ConnectivityManager.CONNECTIVITY_ACTION:
                                        if (ConsentChecker.isNetworkAvailable(context)) {
                                            Logger.logWithCaller("unregisterReceiver--------->");
                                            //网络可用，立刻提交
                                            try {
                                                // The receiver is unregistered and the field cleared
                                                // before sending, so a later offline trigger can
                                                // register a fresh receiver.
                                                context.unregisterReceiver(manager.connectivityReceiver);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            manager.connectivityReceiver = null;
                                            manager.handler.sendMessage(manager.handler.obtainMessage(3, ev_type));
                                        }
                                        break;
                                    default:
                                        // unknown intent from broadcastReceiver
                                        break;
                                }
                            }
                        };
                        Logger.logWithCaller("registerReceiver--------->");
                        manager.context.registerReceiver(manager.connectivityReceiver, intentFilter);
                    }
                }

                break;
            }
            case 3: {
                // 立刻提交数据；若已经in message queue，放弃
                if(!manager.handler.hasMessages(2)) {
                    manager.handler.sendMessage(manager.handler.obtainMessage(2, message.obj));
                }
                break;
            }
            case 4: {
                // Only obtains the country-code singleton on this thread at start-up; the result
                // is discarded.
                CountryCodeManager.getInstance();
                break;
            }
            default:
                break;

        }

        return false;
    }
}
