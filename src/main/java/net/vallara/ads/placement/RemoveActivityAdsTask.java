/*
 * Runnable that removes from the controller's pool every ad whose load activity is the given
 * activity, compared by identity. Each match goes through removeFromPool.
 */
package net.vallara.ads.placement;

import android.app.Activity;

import net.vallara.ads.base.Ad;

import java.util.ArrayList;
import java.util.List;

final class RemoveActivityAdsTask implements Runnable
{

	final Activity activity;

	final AdPlacementController controller;

	RemoveActivityAdsTask(AdPlacementController controller, Activity activity)
	{
		this.controller = controller;
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Matches are collected first because removing them while iterating the pool would break
		// the iteration.
		List<Ad> tempAds = null;
		for (final Ad ad : controller.adPool)
		{
			// Compared by reference, not equals: an ad with no load activity matches only when the
			// given activity is also null.
			if (activity == ad.getLoadActivity()) {
				if(tempAds == null)
					tempAds = new ArrayList<>();
				tempAds.add(ad);
			}
		}
		if (tempAds != null) {
			for (final Ad temp : tempAds) {
				controller.removeFromPool(temp);
			}
		}


	}
}
