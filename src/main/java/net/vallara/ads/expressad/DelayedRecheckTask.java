/*
 * Runs when a monitor's 500 ms delay timer fires: it clears the timer, then runs the one recheck
 * that pre-draw events may have queued meanwhile.
 */
package net.vallara.ads.expressad;

final class DelayedRecheckTask implements Runnable
{
    final ExpressVisibilityMonitor monitor;

    DelayedRecheckTask(ExpressVisibilityMonitor visibilityMonitor)
    {
        monitor = visibilityMonitor;
    }

    @Override
    public final void run()
    {
        monitor.delayTimer = null;
        if (monitor.pendingRecheck)
        {
            ExpressVisibilityMonitor.recheck(monitor);
            monitor.pendingRecheck = false;
        }
    }
}
