/*
 * Holds a reference to an ExpressAdView for as long as the runnable itself is kept, such as while
 * it waits in a queue.
 */
package net.vallara.ads.expressad;

import com.squareup.leakcanary.RefWatcher;

import net.vallara.canary.Canary;

public final class CanaryWatchTask implements Runnable
{
    final ExpressAdView owner;

    public CanaryWatchTask(ExpressAdView adView)
    {
        owner = adView;
    }

    @Override
    public final void run()
    {
        // Only reads the shared watcher into a local, so running this has no effect on the owner
        // view.
        RefWatcher refWatcher = Canary.refWatcher;
    }
}
