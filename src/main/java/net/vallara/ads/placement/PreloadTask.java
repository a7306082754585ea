/*
 * Runnable for a placement with preload configured. It logs an ad_preload event for the index,
 * then sets preloadCount and higherCpmThreshold on the controller and calls requestLoad with no
 * request. An index inside the pool tries to beat the CPM of an ad already held, and does so only
 * when the placement's defaultFlag is set. An index past the pool asks for the missing ads.
 */
package net.vallara.ads.placement;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.base.analytics.AdChanceLogger;
import net.vallara.ads.common.util.Logger;

final class PreloadTask implements Runnable
{
	final int index;
	final Context context;

	final AdPlacementController controller;

	PreloadTask(AdPlacementController controller, int index, Context context)
	{
		this.controller = controller;
		this.index = index;
		this.context = context;
	}

	@Override
	public final void run()
	{
		if (controller.placement.hasPreload())
		{
			Map<String, String> map = new HashMap<>();
			map.put("placement_name", controller.placement.placementId);

			// The event is logged before any check, so it is recorded even when no load follows.
			AdChanceLogger.logAdEventRepeated("ad_preload", map, index);

			// An index at most the pool size names an ad already held (1-based), so its CPM
			// becomes the threshold to beat.
			if (index <= controller.adPool.size())
			{

				if (!controller.placement.defaultFlag)
				{
					return;
				}

				// index - 1 turns the 1-based index into a list position, so the index must be 1
				// or more on this path.
				Logger.info("AcbAdPlacementController", "Start Initiative Preload = " + controller.adPool.get(index - 1).getCpmInfo());

				controller.higherCpmThreshold = controller.adPool.get(index - 1).getCpmInfo();
				// Preloading only goes ahead when the held ad's CPM is below the configured limit;
				// otherwise both fields reset to -1 and nothing loads.
				if (controller.higherCpmThreshold < AdPlacementController.getMaxFirstCpm(controller.placement))
				{
					// Example: index 2, a held ad with CPM 1.5 and a max first CPM of 3 set
					// preloadCount to 2 and the threshold to 1.5.
					controller.preloadCount = index;
				}
				else
				{
					controller.preloadCount = -1;
					controller.higherCpmThreshold = -1;
					return;
				}
			}
			else
			{
				// Beyond the pool, only the shortfall is preloaded; for example index 5 with 3
				// pooled ads gives 2.
				controller.preloadCount = index - controller.adPool.size();
				// -1 means no CPM threshold applies to this load.
				controller.higherCpmThreshold = -1;
			}

			AdPlacementController.requestLoad(controller, null);
		}
		else
		{
			if (Logger.isDebuggable())
			{
				Logger.debug("Controller Preload strategy is not initiative, can't call this function");
			}
		}

	}
}
