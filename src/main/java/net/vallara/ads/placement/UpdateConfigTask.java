/*
 * Applies a new AdConfig to a controller on the placement thread. It stores the config, rebuilds
 * the broadcast registration for the preload modes in use, clears the preload counters when
 * preload is gone, passes the pool and strategy sections to the three strategies, and finally
 * recomputes the strategies.
 */
package net.vallara.ads.placement;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import net.vallara.ads.common.util.BroadcastRegistrar;
import net.vallara.ads.common.util.Logger;

final class UpdateConfigTask implements Runnable
{
	final AdConfig config;

	final AdPlacementController controller;

	UpdateConfigTask(AdPlacementController controller, AdConfig adconfig)
	{
		this.controller = controller;
		config = adconfig;
	}

	@Override
	public final void run()
	{
		// Set first because the filter and preload checks below read controller.placement.
		controller.placement = config;
		IntentFilter filter;
		// Unregister first so a config update never leaves the controller registered twice with an
		// old filter.
		BroadcastRegistrar.unregister(controller);
		
		filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// Connectivity changes only matter for app or session preload; screen off is always
		// watched.
		if(controller.placement.isAppPreload() || controller.placement.isSessionPreload()){
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			if(controller.placement.isSessionPreload()){
				// Session start and end are only listened for with session preload.
				filter.addAction("net.acb.diverse.session.SESSION_START");
				filter.addAction("net.acb.diverse.session.SESSION_END");
			}
			// Screen on is added only for app preload.
			if(controller.placement.isAppPreload())
				filter.addAction(Intent.ACTION_SCREEN_ON);
		}
		BroadcastRegistrar.register(controller, filter);
		
		Logger.debug((new StringBuilder()).append("AcbAdPlacementController  updateConfig  isPreload  ").append(config != null && config.preload != null).toString());

		// Without preload configured, any leftover preload counters would otherwise keep driving
		// loads.
		if (!controller.placement.hasPreload()){
			controller.resetPreloadState();
		}

		// Each strategy gets the new pool and its own config section before the placement, so none
		// keeps stale settings.
		controller.getLoadStrategy().updateConfig(config.poolConfig, config.loadStrategy);
		controller.getLoadStrategy().setPlacement(config);

		// The higher-CPM strategy reads the same loadStrategy section as the load strategy; only
		// preemption gets its own section.
		controller.getHigherCpmStrategy().updateConfig(config.poolConfig, config.loadStrategy);
		controller.getHigherCpmStrategy().setPlacement(config);
		
		controller.getPreemptionStrategy().updateConfig(config.poolConfig, config.preemption);
		controller.getPreemptionStrategy().setPlacement(config);
		
		// Runs last, so the strategies are recomputed with every new setting already in place.
		controller.updateStrategies();

	}
}
