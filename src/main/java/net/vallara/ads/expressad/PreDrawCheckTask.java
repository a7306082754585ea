/*
 * Runs a visibility check at once when no delay timer is pending; otherwise it only flags one
 * check for the timer to run later.
 */
package net.vallara.ads.expressad;

final class PreDrawCheckTask implements Runnable
{
    final ExpressVisibilityMonitor monitor;

    PreDrawCheckTask(ExpressVisibilityMonitor visibilityMonitor)
    {
        monitor = visibilityMonitor;
    }

    @Override
    public final void run()
    {
        if (monitor.delayTimer == null)
        {
            ExpressVisibilityMonitor.recheck(monitor);
        }
        else
        {
            monitor.pendingRecheck = true;
        }
    }
}
