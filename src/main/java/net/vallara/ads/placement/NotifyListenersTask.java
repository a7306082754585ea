/*
 * Runnable that tells every Prioritized listener registered with the controller that the pool
 * changed, by calling notifyChanged on each one in a snapshot.
 */
package net.vallara.ads.placement;

import java.util.HashSet;
import java.util.Set;

final class NotifyListenersTask implements Runnable
{

	final AdPlacementController controller;

	NotifyListenersTask(AdPlacementController controller)
	{
		this.controller = controller;
	}

	@Override
	public final void run()
	{
		Set<AdPlacementController.Prioritized> set;
		// Copy under the lock so listeners can add or remove themselves while being notified
		// without a concurrent modification.
		synchronized (controller.listeners) {
			// The copy is a HashSet, so listeners are not called in priority order.
			set = new HashSet<>(controller.listeners);
		}
		for (AdPlacementController.Prioritized p : set) {
			p.notifyChanged();
		}

	}
}
