/*
 * Static helpers that read the active network from the application context's connectivity service,
 * test whether that network is connected or connecting, and check whether a list holds an ad equal
 * to a given one.
 */
package net.vallara.ads.placement;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.core.CrashlyticsCore;

import net.vallara.ads.base.Ad;
import net.vallara.ads.common.util.AppContext;

import java.util.List;

public final class NetworkUtils
{
	/**
	 * @return the current network
	 */
	public static NetworkInfo getActiveNetwork()
	{
		// Check the connection
		NetworkInfo ni = null;
		// Any throwable is reported to Crashlytics and swallowed, and the reporting call is
		// guarded as well, so the method returns null rather than throwing.
		try
		{
			ConnectivityManager dataManager;

			dataManager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			ni = dataManager.getActiveNetworkInfo();
		}
		catch (Throwable e)
		{
			try {
				CrashlyticsCore.getInstance().logException(e);
			} catch (Throwable ignored) {
			}
		}
		return ni;
	}

	public static boolean isConnected(final NetworkInfo info)
	{
		// A null network counts as disconnected, so the result of getActiveNetwork can be passed
		// in directly.
		return info != null && info.isConnectedOrConnecting();
	}
	
	public static boolean containsAd(List<Ad> ads, Ad ad){
		if(ads == null || ad == null)
			return false;
		for(Ad item : ads){
			if(item.equals(ad))
				return true;
		}
		return false;
	}
	
}
