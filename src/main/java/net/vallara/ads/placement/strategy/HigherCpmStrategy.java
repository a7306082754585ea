/*
 * Load strategy that gives each mixing-pool entry its own dispatch group and starts them together.
 * Each non-empty batch of ads goes straight to notifyAdsLoaded, while empty results and errors are
 * dropped. When the base class reports a round finished, the load ends with the last error and no
 * further round is started.
 */
package net.vallara.ads.placement.strategy;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.Ad;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.placement.AdConfig;

public final class HigherCpmStrategy extends AdStrategy
{
	private AdConfig.LoadStrategyConfig config2;

	public HigherCpmStrategy(AdConfig.PoolConfig placementconfig, AdConfig.LoadStrategyConfig configuration)
	{
		super(placementconfig, "AcbAdLoadHigherCPMStrategy");
		config2 = configuration;
		strategyType = "higherCPM";
	}

	public final void updateConfig(AdConfig.PoolConfig placementconfig, AdConfig.LoadStrategyConfig configuration)
	{
		placementConfig = placementconfig;
		config2 = configuration;
	}

	@Override
	public void onGroupLoaded(LoadTaskWrapper wrapper, List<Ad> ads, ErrorInfo errorInfo)
	{
		if (ads != null && ads.size() != 0)
		{
			Logger.info("AcbAdLoadHigherCPMStrategy", "SingleVendorLoadTask  onLoadFinish");
			Logger.debug("AcbAdLoadHigherCPMStrategy", (new StringBuilder("load Ad(")).append(wrapper.config.vendor.name).append(") : ").append(ads).toString());
			notifyAdsLoaded(ads);
		}
		
	}

	@Override
	protected boolean startTasks()
	{
		
		vendorConfigs = placementConfig.mixingPool;

		// 初始化dispatchGroups
		dispatchGroups = new ArrayList<>();
		// One group per pool entry, sized by that entry's parallelCount, so group index i matches
		// the vendorConfigs entry i passed to addTasks.
		for(int i = 0; i < vendorConfigs.size(); i++)
			dispatchGroups.add(new DispatchGroup(vendorConfigs.get(i).parallelCount));

		// Becomes true if at least one entry queued a task; with an empty pool the method returns
		// false.
		boolean flag = false;
		for (int i = 0; i < vendorConfigs.size(); i++) {
			
			if(addTasks(context, i, vendorConfigs.get(i)))
				flag = true;
		}

		return flag;
	}

	@Override
	protected void onRoundFinished()
	{
		onLoadFinished(lastError);
		
	}
}
