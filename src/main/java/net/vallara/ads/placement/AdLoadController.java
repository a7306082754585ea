/*
 * Static entry points that post work for a controller on the placement handler. start runs a
 * StartLoadTask, stop clears loadPending and lets the controller recompute its strategies, and
 * load reruns the strategies of a controller passed in as a BroadcastListener. Because everything
 * is posted on one handler, these changes run in the order they were called.
 */
package net.vallara.ads.placement;

import net.vallara.ads.common.util.BroadcastListener;
import net.vallara.ads.common.util.ThreadHub;

/**
 * Starts and stops the preloading of placements, on the placement thread.
 */
public final class AdLoadController {

    public static void start(AdPlacementController controller) {
        ThreadHub.ThreadHubHolder.getInstance().placementHandler.post(new StartLoadTask(controller));
    }

    public static void stop(final AdPlacementController controller) {
        ThreadHub.ThreadHubHolder.getInstance().placementHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared before updateStrategies, so the recomputation already sees that no
                // preload is pending.
                controller.loadPending = false;
                controller.updateStrategies();
            }
        });
    }

    /** A start that came while a load ran goes ahead once that load has ended. */
    public static void waitForSession(AdPlacementController controller) {
        start(controller);
    }

    /** The placement is idle with its preload pending: run the strategies for it. */
    public static void load(BroadcastListener listener) {
        // The listener must be an AdPlacementController, or this cast throws ClassCastException.
        final AdPlacementController controller = (AdPlacementController) listener;
        ThreadHub.ThreadHubHolder.getInstance().placementHandler.post(new Runnable() {
            @Override
            public void run() {
                controller.updateStrategies();
            }
        });
    }
}
