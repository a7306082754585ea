/*
 * Carries a controller and a request from AdAdapter.load to AdPlacementController.requestLoad, on
 * whichever handler the task is posted to.
 */
package net.vallara.ads.placement;

import android.content.Context;

final class AddRequestTask implements Runnable
{
	final Context context;

	final AdPlacementController controller;
	/**
	 * The request whose callback receives the outcome of this load.
	 */
	final AdRequest request;

	AddRequestTask(AdPlacementController controller, Context context, AdRequest adrequest)
	{
		this.controller = controller;
		this.context = context;
		request = adrequest;
	}

	@Override
	public final void run()
	{
		// Runs the load for this request on the runnable's thread; the stored context is not used
		// here.
		AdPlacementController.requestLoad(controller, request);

	}
}
