/*
 * Asks an ExpressAdView to switch to a new ad on the app's request and reports the outcome through
 * the given ShowResultCallback. The whole run is timed as the prepareAd trace.
 */
package net.vallara.ads.expressad;

import net.vallara.ads.base.analytics.PerformanceTracer;

public final class PrepareAdTask implements Runnable
{
    final ExpressAdView owner;
    final ExpressAdView.ShowResultCallback callback;

    public PrepareAdTask(ExpressAdView adView, ExpressAdView.ShowResultCallback showCallback)
    {
        owner = adView;
        callback = showCallback;
    }

    @Override
    public final void run()
    {
        // Started before the destroyed check, so ignored runs are traced too.
        String traceName = PerformanceTracer.startTrace("prepareAd");
        try
        {
            // A destroyed view ignores a late request, but the trace is still closed by the
            // finally block.
            if (owner.destroyed)
                return;
            // Stored before switching so the switch can report its result through this callback.
            owner.switchCallback = callback;
            owner.switchAd(ExpressAdView.RefreshSource.App, ExpressAdView.SwitchReason.None);
        }
        finally
        {
            PerformanceTracer.endTrace(traceName);
        }
    }
}
