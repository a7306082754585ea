/*
 * Static access to the dump of the single AutopilotManager's JSON config.
 */
package net.vallara.autopilot;

import net.vallara.autopilot.core.AutopilotManager;

/** The autopilot data in use, as text (for error reports). */
public final class AutopilotData {
    public static String get() {
        return AutopilotManager.Holder.INSTANCE.dump();
    }
}
