/*
 * Runnable posted by AdLoadController.start. It asks the controller to load with no request, then
 * checks the three strategies. While any of them is running it marks the controller as waiting for
 * its session; otherwise it has AdLoadController.load rerun the strategies on the placement
 * handler.
 */
package net.vallara.ads.placement;

import net.vallara.ads.common.util.BroadcastListener;
import net.vallara.ads.placement.strategy.AdStrategy;

final class StartLoadTask implements Runnable
{
	final AdPlacementController controller;

	StartLoadTask(AdPlacementController controller)
	{
		this.controller = controller;
	}

	@Override
	public final void run()
	{
		// The load is requested before the strategies are checked, so a strategy this call started
		// already counts as running below.
		AdPlacementController.requestLoad(controller, null);

		// If any strategy is still running, the load is reported as still in progress instead of
		// starting a new controller load.
		if (controller.loadStrategy != null && controller.loadStrategy.getState() == AdStrategy.StrategyState.RUNNING
				|| controller.higherCpmStrategy != null && controller.higherCpmStrategy.getState() == AdStrategy.StrategyState.RUNNING
				|| controller.preemptionStrategy != null && controller.preemptionStrategy.getState() == AdStrategy.StrategyState.RUNNING)
		{
			// Still Loading
			AdPlacementController.markWaitingForSession(controller);
		} else
		{
			AdLoadController.load((BroadcastListener) controller);
		}
	}
}
