/*
 * Gates vendor loads on the network: a load may start only while the active network reports
 * connected.
 */
package net.vallara.ads.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.vallara.ads.common.util.Logger;

/**
 * Whether a vendor may load for a placement now.
 */
public final class AdPlacementUtils {

    /**
     * A vendor load needs a connected network; target names the vendor or placement for the log.
     */
    public static boolean isEnabled(Context context, Object target) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        if (!connected) {
            // A VendorInfo is logged by its name, and any other target by its string form.
            Logger.debug("AdPlacementUtils", "no network for " + (target instanceof AdItem.VendorInfo ? ((AdItem.VendorInfo) target).name : target));
        }
        return connected;
    }
}
