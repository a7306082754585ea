/*
 * Preemption load strategy: after a start delay, every mixing-pool entry is queued into one shared
 * single-slot dispatch group. The first non-empty result is forwarded to listeners and cancels
 * whatever is still queued. A load counts as preempted when its best ad cpm reaches the highest
 * first-item cpm configured in the pool. Otherwise rounds are retried after roundGapInSecond until
 * maxRetryNumber is reached, and then the load ends with the last error.
 */
package net.vallara.ads.placement.strategy;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.Ad;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.placement.AdConfig;

public final class PreemptionStrategy extends AdStrategy
{
	private AdConfig.PreemptionConfig preemptConfig;
	private boolean preempted = false;

	public PreemptionStrategy(AdConfig.PoolConfig config, AdConfig.PreemptionConfig configuration)
	{
		super(config, "AcbAdPreemptionStrategy");
		context = AppContext.getContext();
		preemptConfig = configuration;
		strategyType = "preemption";
	}

	/**
	 * 获取Ads的最高 cpm
	 *
	 * @param ads
	 *            传入后，甭管是什么类型，都会拿取到他们的cpm记录下，然后比较返回最大值
	 * @return 返回此次获取的ads中最大的cpm
	 */
	private static float maxCpm(List<Ad> ads)
	{
		// Starting at 0 means a null list, an empty list, or ads whose cpm is negative all yield
		// 0.
		float maxCpm = 0;

		if (ads == null)
			return maxCpm;

		for (Ad ad : ads)
		{
			Logger.info("AcbAdPreemptionStrategy", "Get Max Cpm = " + ad.getCpmInfo());
			maxCpm = Math.max(ad.getCpmInfo(), maxCpm);
		}

		return maxCpm;
	}

	/**
	 * Only the first item of each pool entry is read, so entries whose first cpms are 1.2 and 3.0
	 * give 3.0; an unset vendorConfigs or entries that are all empty give 0.
	 */
	private float maxConfiguredCpm() {
		float maxCpm = 0;

		if (vendorConfigs != null) {
			for (AdConfig.MixingPoolItem mixing : vendorConfigs) {
				if(mixing.items.size() > 0)
					maxCpm = Math.max(mixing.items.get(0).cpm, maxCpm);
			}
		}

		return maxCpm;
	}
	
	@Override
	protected long getVendorDelay(int vendorindex)
	{
		return -1;
	}

	public final void updateConfig(AdConfig.PoolConfig config, AdConfig.PreemptionConfig configuration)
	{
		placementConfig = config;
		preemptConfig = configuration;
	}

	@Override
	public void onGroupLoaded(final LoadTaskWrapper wrapper, final List<Ad> ads, final ErrorInfo errorInfo)
	{
		if (ads == null || ads.size() == 0)
			return;

		Logger.info("AcbAdPreemptionStrategy", "SingleVendorLoadTask  onLoadFinish");
		Logger.debug("AcbAdPreemptionStrategy", (new StringBuilder("load Ad(")).append(wrapper.config.vendor.name).append(") : ").append(ads).toString());

		// notify
		notifyAdsLoaded(ads);
		// cancel pending task
		dispatchGroups.get(0).cancelAll();
		// record if it is preempted
        preempted = maxCpm(ads) >= maxConfiguredCpm();

	}

	@Override
	protected boolean startTasks()
	{
		vendorConfigs = placementConfig.mixingPool;

		// 初始化dispatchGroups
		dispatchGroups = new ArrayList<>();
		// One group with a single slot, so entries load one at a time and each is added under
		// index 0.
		dispatchGroups.add(new DispatchGroup(1));

		preempted = false;
		
		
		boolean isStarted = false; // 任意毒一个task都返回true
		// 直接全部添加!
		for (int i = 0; i < vendorConfigs.size(); i++)
		{
			boolean temp = addTasks(context, 0, vendorConfigs.get(i));
			if(temp)
				isStarted = true;
		}
		
		
		return isStarted;
	}

	@Override
	protected void onRoundFinished()
	{
		Logger.debug("AcbAdPreemptionStrategy", "handleRoundFinished");
		// Retries only while no batch reached the configured maximum; with maxRetryNumber 3,
		// rounds 1 and 2 retry and round 3 finishes.
		if (!preempted && round < preemptConfig.maxRetryNumber) {
			// 连BestPrice都没超过的话，roundGapInSecond秒后重试一次
			startAfterDelay(preemptConfig.roundGapInSecond * 1000);
		} else {
			onLoadFinished(lastError);
		}
	}

	@Override
	protected long getStartDelay()
	{
		// Seconds are converted to milliseconds, the same way as the round gap above.
		return preemptConfig.startDelayInSecond * 1000;
	}

}
