/*
 * Forwards analytics events to the Flurry agent and, when the event store is on, keeps a SQLite
 * copy of events logged while the network is down. Caching and replay both run on one background
 * HandlerThread, so database writes and the replay after a session start run one at a time. When a
 * Flurry session starts, the listener reads all stored rows, logs each again and deletes those
 * whose replay did not fail offline. startSession and stopSession track whether a session is open;
 * the key and the store switch are read once in the constructor.
 */
package net.vallara.common.analytics.events;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.flurry.android.FlurryEventRecordStatus;
import com.talsaria.network.NetworkState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.vallara.autopilot.AutopilotEvents;
import com.tormerio.commons.config.ConfigReader;
import net.vallara.common.utils.Logger;

public final class FlurryLogger
{
	/**
	 * False when the Flurry SDK is missing or the API level is below 16; then logEvent and
	 * stopSession do nothing, startSession only logs an error, and handler, dbHelper, appContext
	 * and flurryKey stay null.
	 */
	public boolean enabled = true;
	/**
	 * Gates both the caching of offline events and their replay when a session starts.
	 */
	public boolean eventStoreEnabled = true;
	public Handler handler;
	FlurryDatabaseHelper dbHelper;
	private Context appContext;
	/**
	 * Set by startSession and cleared by stopSession, so onEndSession is called only after a
	 * start.
	 */
	private boolean sessionStarted;
	private String flurryKey;

	public FlurryLogger(Context context)
	{
		enabled = isSdkAvailable();
		if (!enabled)
		{
			return;
		}
		appContext = context;
		// Priority 10 is Process.THREAD_PRIORITY_BACKGROUND; this thread's looper backs handler,
		// so cache writes and replays run off the caller's thread.
		HandlerThread thread = new HandlerThread("framework.flurry_logger", 10);
		thread.start();
		handler = new Handler(thread.getLooper());
		dbHelper = new FlurryDatabaseHelper(context);
		flurryKey = ConfigReader.getString("libCommons", "Analytics", "FlurryKey");
		eventStoreEnabled = ConfigReader.getBoolean(true, new String[] {"libCommons", "Analytics", "EnableFlurryEventStore"});
		// With an empty key the agent is never built, so no session listener exists and stored
		// events are never replayed; startSession also refuses to start.
		if (TextUtils.isEmpty(flurryKey))
		{
			Logger.error("FlurryLogger", "Flurry key is empty");
		}
		else
		{
			(new FlurryAgent.Builder()).withLogEnabled(true).withLogLevel(2).withCaptureUncaughtExceptions(true).withListener(new FlurryAgentListener()
			{
				public final void onSessionStarted()
				{
					// Posting to the handler keeps the database read and the replayed Flurry calls
					// on the background thread, after any cache writes already queued there.
					if (eventStoreEnabled)
					{
						// Replay the events cached in the database and drop the ones handed over
						handler.post(new Runnable()
						{
							public final void run()
							{
								String result;
								SQLiteDatabase db = dbHelper.getDatabase();
								HashMap<Long, FlurryDatabaseHelper.StoredEvent> storedEvents;
								// getDatabase returns null when the database cannot be opened; the
								// empty map then makes the replay only log that the list is empty.
								if (db != null)
								{
									storedEvents = FlurryDatabaseHelper.queryStoredEvents(db);
								}
								else
								{
									storedEvents = new HashMap<Long, FlurryDatabaseHelper.StoredEvent>();
								}
								if (storedEvents.isEmpty())
								{
									result = "logStoredFlurry(), stored flurry list is empty";
								}
								else
								{
									// Network state is sampled once for the whole batch, not per
									// event.
									boolean hasNetwork = NetworkState.isAvailable();
									ArrayList<String> ids = new ArrayList<String>();
									for (Map.Entry<Long, FlurryDatabaseHelper.StoredEvent> entry : storedEvents.entrySet())
									{
										long id = entry.getKey().longValue();
										FlurryDatabaseHelper.StoredEvent storedEvent = entry.getValue();
										FlurryEventRecordStatus status = FlurryAgent.logEvent(storedEvent.eventName, storedEvent.eventParams);
										// A row is kept only when logging failed and there is no
										// network; any other status, including a failure while
										// online, marks it for deletion. Offline with
										// kFlurryEventFailed keeps the row, online with the same
										// status drops it.
										if (!(FlurryEventRecordStatus.kFlurryEventFailed == status && !hasNetwork))
										{
											ids.add(String.valueOf(id));
											Logger.info("FlurryLogger", new StringBuilder("logStoredFlurry() status=").append(status).append(" ").append(id).append("=").append(storedEvent.eventName).toString());
										}
									}
									// Deletion happens after the loop in one transaction; if the
									// process stops in between, the replayed rows stay stored and
									// are logged again at the next session start.
									dbHelper.deleteEvents(ids);
									result = "logStoredFlurry() success";
								}
								Logger.info("FlurryLogger", result);
							}
						});
					}
				}
			}).build(appContext, flurryKey);
		}
	}

	/**
	 * Hands the event to Flurry; while offline it is also stored, to be replayed when the next
	 * Flurry session starts.
	 */
	public final void logEvent(String eventId, Map<String, String> params)
	{
		if (enabled)
		{
			// The event goes to Flurry first; the cache task checks the network later, on the
			// background thread.
			FlurryAgent.logEvent(eventId, params);
			if (eventStoreEnabled)
			{
				handler.post(new CacheEventTask(this, eventId, params));
			}
		}
	}

	private static boolean isSdkAvailable()
	{
		// Below API 16 Flurry counts as unavailable without probing; otherwise resolving the class
		// literal throws NoClassDefFoundError when the SDK is absent.
		if (Build.VERSION.SDK_INT >= 16)
		{
			try
			{
				FlurryAgent.class.getName();
				return true;
			}
			catch (NoClassDefFoundError e)
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	public final void stopSession()
	{
		if (enabled)
		{
			if (sessionStarted)
			{
				FlurryAgent.onEndSession(appContext);
			}
			else
			{
				Logger.info("FlurryLogger", "!!!!!!!!!!!!!!!!!!!! stop() with isStarted as FALSE");
			}
			// Cleared even when no session was running, so a second stop only logs.
			sessionStarted = false;
		}
	}

	public final void startSession(Context context)
	{
		// The key check comes before enabled, so with the SDK missing, and so a null key, this
		// logs the key error.
		if (TextUtils.isEmpty(flurryKey))
		{
			Logger.error("Flurry key is empty");
		}
		else if (enabled)
		{
			FlurryAgent.onStartSession(context);
			// Failures of the Autopilot call, Errors included, are caught and logged so the
			// session still counts as started.
			try
			{
				AutopilotEvents.requestActiveFramework();
			}
			catch (Throwable e)
			{
				Logger.error("FlurryLogger", "call AutopilotEvent.onActive failure");
			}
			sessionStarted = true;
		}
	}

	/**
	 * SQLite store flurry.db, version 1, with one table FlurryData holding the event name as text
	 * and its parameter map written with Java object serialization into a blob; rows are addressed
	 * by SQLite's implicit rowid.
	 */
	static final class FlurryDatabaseHelper extends SQLiteOpenHelper
	{

		FlurryDatabaseHelper(Context context)
		{
			super(context, "flurry.db", null, 1);
		}

		/**
		 * Reads every row into a map keyed by rowid; a row whose blob fails with an IOException is
		 * skipped, and any other exception ends the scan and returns what was collected. The
		 * cursor is closed in the finally block.
		 */
		static HashMap<Long, StoredEvent> queryStoredEvents(SQLiteDatabase db)
		{
			HashMap<Long, StoredEvent> storedEvents = new HashMap<Long, StoredEvent>();
			Cursor cursor = null;
			try
			{
				cursor = db.query("FlurryData", new String[] {"rowid", "event_name", "event_value"}, null, null, null, null, null);
				if (cursor == null)
				{
					return storedEvents;
				}
				Logger.info("FlurryLogger", "getFlurryItems(), cursor count = " + cursor.getCount());
				while (cursor.moveToNext())
				{
					byte[] bytes = cursor.getBlob(cursor.getColumnIndex("event_value"));
					ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
					ObjectInputStream objectInputStream = null;
					try
					{
						objectInputStream = new ObjectInputStream(byteArrayInputStream);
						// id and name are read only after the stream header parses, so a row with
						// a corrupt blob adds nothing.
						long id = cursor.getLong(cursor.getColumnIndex("rowid"));
						String name = cursor.getString(cursor.getColumnIndex("event_name"));
						Logger.info("FlurryLogger", "id   " + id + "  eventName  " + name);
						storedEvents.put(id, new StoredEvent(name, (Map) objectInputStream.readObject()));
					}
					catch (ClassNotFoundException e)
					{
						e.printStackTrace();
						// An unknown serialized class ends the reading of the remaining rows
						break;
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					finally
					{
						if (objectInputStream != null)
						{
							try
							{
								objectInputStream.close();
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}
						try
						{
							byteArrayInputStream.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
			return storedEvents;
		}

		/**
		 * Builds the statement with columns in the map's iteration order; index counts columns so
		 * commas go only between them, e.g. "CREATE TABLE IF NOT EXISTS FlurryData (event_name
		 * text, event_value blob);" in whatever order the HashMap yields.
		 */
		private static void createTable(SQLiteDatabase db, String table, Map<String, String> columns)
		{
			StringBuilder builder = new StringBuilder();
			builder.append("CREATE TABLE IF NOT EXISTS ");
			builder.append(table);
			builder.append(" (");
			int count = columns.size();
			int index = 0;
			for (String col : columns.keySet())
			{
				index++;
				String coltype = columns.get(col);
				builder.append(col).append(" ").append(coltype);
				if (index < count)
				{
					builder.append(", ");
				}
			}
			builder.append(");");
			String sql = builder.toString();
			db.execSQL(sql);
		}

		/**
		 * Returns the new rowid, 0 when the parameters cannot be serialized (for example a map
		 * holding non-serializable values), and -1 when the database cannot be opened or
		 * SQLiteDatabase.insert fails.
		 */
		final long insertEvent(String eventName, Map<String, String> eventParams)
		{
			ContentValues values = new ContentValues();
			values.put("event_name", eventName);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = null;
			try
			{
				objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
				objectOutputStream.writeObject(eventParams);
				byte[] bytes = byteArrayOutputStream.toByteArray();
				values.put("event_value", bytes);
			}
			catch (IOException e)
			{
				return 0L;
			}
			finally
			{
				if (objectOutputStream != null)
				{
					try
					{
						objectOutputStream.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				try
				{
					byteArrayOutputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			SQLiteDatabase database = getDatabase();
			if (database != null)
			{
				return database.insert("FlurryData", null, values);
			}
			return -1L;
		}

		/**
		 * Returns null instead of throwing when the database cannot be opened, and reports the
		 * exception message to Flurry as an event of its own.
		 */
		final SQLiteDatabase getDatabase()
		{
			SQLiteDatabase database = null;
			try
			{
				database = getWritableDatabase();
			}
			catch (Exception e)
			{
				Map<String, String> eventParams = new HashMap<String, String>();
				eventParams.put("Exception", e.getMessage());
				FlurryAgent.logEvent("FLURRYLOGGER_CANT_getWritableDatabase", eventParams);
			}
			return database;
		}

		/**
		 * Deletes the given rowids in one transaction; an exception skips
		 * setTransactionSuccessful, so endTransaction rolls back every delete. The database is
		 * closed afterwards, and the next getDatabase opens it again. An empty list returns before
		 * opening anything.
		 */
		final void deleteEvents(ArrayList<String> ids)
		{
			if (ids.isEmpty())
			{
				return;
			}
			SQLiteDatabase database = null;
			try
			{
				database = getDatabase();
				if (database == null)
				{
					return;
				}
				database.beginTransaction();
				for (String id : ids)
				{
					// ids are decimal strings built from rowids, so the where clause reads, e.g.,
					// "rowid = 42".
					database.delete("FlurryData", "rowid = ".concat(String.valueOf(id)), null);
				}
				database.setTransactionSuccessful();
			}
			catch (Exception e)
			{
				Logger.info("FlurryLogger", Log.getStackTraceString(e));
			}
			finally
			{
				if (database != null)
				{
					try
					{
						database.endTransaction();
						database.close();
					}
					catch (Exception e2)
					{
						e2.printStackTrace();
					}
				}
			}
		}

		/**
		 * SQLiteOpenHelper calls this when flurry.db does not exist yet; the table is created
		 * inside a transaction.
		 */
		@Override
		public final void onCreate(SQLiteDatabase database)
		{
			database.beginTransaction();
			try
			{
				Map<String, String> tableStruct = new HashMap<String, String>();
				tableStruct.put("event_name", "text");
				tableStruct.put("event_value", "blob");
				createTable(database, "FlurryData", tableStruct);

				database.setTransactionSuccessful();
			}
			finally
			{
				database.endTransaction();
			}
		}

		/**
		 * onUpgrade runs only when the version passed to the constructor rises above the stored
		 * one; it is fixed at 1 here.
		 */
		@Override
		public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
		{
		}

		/**
		 * One stored row: the event name and its deserialized parameter map, passed back to
		 * FlurryAgent.logEvent on replay.
		 */
		static final class StoredEvent
		{
			String eventName;
			Map<String, String> eventParams;

			StoredEvent(String eventName, Map<String, String> eventParams)
			{
				this.eventName = eventName;
				this.eventParams = eventParams;
			}
		}
	}

	/**
	 * Runs on the logger's handler thread and stores the event only if the network is unavailable
	 * when the task runs, not when logEvent was called.
	 */
	public static final class CacheEventTask implements Runnable
	{
		final String eventId;
		final Map params;
		final FlurryLogger flurryLogger;

		public CacheEventTask(FlurryLogger logger, String eventId, Map params)
		{
			this.flurryLogger = logger;
			this.eventId = eventId;
			this.params = params;
		}

		public final void run()
		{
			if (!NetworkState.isAvailable())
			{
				Logger.info("FlurryLogger", "logEvent() cache a new FlurryItem, event id = " + eventId + ", value = " + String.valueOf(params));
				// insertEvent's result, a rowid, 0 or -1, is only logged.
				long id = flurryLogger.dbHelper.insertEvent(eventId, params);
				Logger.info("FlurryLogger", "logEvent() insert flurry count = ".concat(String.valueOf(id)));
			}
		}
	}
}
