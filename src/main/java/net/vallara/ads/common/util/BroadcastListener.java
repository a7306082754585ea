/*
 * Callback that receives an Intent delivered as a broadcast.
 */
package net.vallara.ads.common.util;

import android.content.Intent;

public interface BroadcastListener {
    void onBroadcast(Intent intent);
}
