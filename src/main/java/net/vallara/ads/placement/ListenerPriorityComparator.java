/*
 * Orders Prioritized objects by getPriority, highest first. Because it is a raw Comparator,
 * elements that are not Prioritized throw ClassCastException in the casts.
 */
package net.vallara.ads.placement;

import java.util.Comparator;

public final class ListenerPriorityComparator implements Comparator
{

	/**
	 * Stored but never read by compare.
	 */
	final AdPlacementController controller;

	public ListenerPriorityComparator(AdPlacementController controller)
	{
		this.controller = controller;
	}

	@Override
	public final int compare(Object obj, Object obj1)
	{
		// Sorts by descending priority: a higher priority on the second argument returns 1,
		// putting it first. Equal priorities compare as 0.
		AdPlacementController.Prioritized below = (AdPlacementController.Prioritized)obj;
		AdPlacementController.Prioritized upper = (AdPlacementController.Prioritized)obj1;
		if (upper.getPriority() == below.getPriority())
		{
			return 0;
		}
		if (upper.getPriority() > below.getPriority())
		{
			return 1;
		} else
		{
			return -1;
		}
	}
}
