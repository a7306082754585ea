/*
 * Holds flags for Facebook event logging and a helper that, in debuggable builds, writes the given
 * event identifiers to the debug log as a bracketed, comma-separated list. The constructor marks
 * the SDK available only on API 15 or later when the Facebook SDK class can be loaded.
 */
package net.vallara.common.analytics.events;

import android.content.Context;
import android.os.Build;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import net.vallara.common.utils.Logger;

public final class FacebookEventLogger
{
	public Context context;
	public boolean enabled;
	public AppEventsLogger appEventsLogger;
	public boolean available;

	public FacebookEventLogger()
	{
		enabled = false;
		available = false;
		available = Build.VERSION.SDK_INT >= 15 && isSdkAvailable();
	}

	public static void logEvent(Object... eventIdentifiers)
	{
		Logger.debug("=======================================");
		if (Logger.isDebuggable())
		{
			StringBuffer eventIdentifierBuffer = new StringBuffer();
			Object[] objs = eventIdentifiers;
			int len = objs.length;
			int i = 0;
			while (true)
			{
				if (i >= len)
				{
					break;
				}
				// Each identifier is followed by ", ", so ("a", 1) is logged as "[a, 1, ]"; a null
				// element throws NullPointerException.
				eventIdentifierBuffer.append(new StringBuilder().append(objs[i].toString()).append(", ").toString());
				i++;
			}
			Logger.debug(new StringBuilder().append("log Facebook Event: [").append(eventIdentifierBuffer.toString()).append("]").toString());
		}
	}

	private static boolean isSdkAvailable()
	{
		try
		{
			// Resolving the class literal throws NoClassDefFoundError when the SDK is not on the
			// classpath.
			FacebookSdk.class.getName();
			return true;
		}
		catch (NoClassDefFoundError e)
		{
			return false;
		}
	}
}
