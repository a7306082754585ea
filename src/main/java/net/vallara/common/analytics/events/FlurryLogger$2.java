package net.vallara.common.analytics.events;

import com.talsaria.network.NetworkState;

import java.util.Map;

import net.vallara.common.utils.Logger;

public final class FlurryLogger$2 implements Runnable
{
	final String eventId;
	final Map params;
	final FlurryLogger flurryLogger;

	public FlurryLogger$2(FlurryLogger logger, String eventId, Map params)
	{
		this.flurryLogger = logger;
		this.eventId = eventId;
		this.params = params;
	}

	/**
	 * Caches the event in the database only when there is no network. When online, this does
	 * nothing.
	 */
	public final void run()
	{
		if (!NetworkState.isAvailable())
		{
			Logger.info("FlurryLogger", "logEvent() cache a new FlurryItem, event id = " + eventId + ", value = " + String.valueOf(params));
			// The returned row id is 0 or -1 when storing failed, and that value is only logged.
			long id = flurryLogger.dbHelper.insertEvent(eventId, params);
			Logger.info("FlurryLogger", "logEvent() insert flurry count = ".concat(String.valueOf(id)));
		}
	}
}
