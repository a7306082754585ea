package net.vallara.ads.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers broadcast listeners with the application context, one receiver per listener, so a
 * listener can be registered again with a new filter after unregistering.
 */
public final class BroadcastRegistrar {
    private static final Map<BroadcastListener, BroadcastReceiver> receivers = new HashMap<>();

    public static synchronized void register(final BroadcastListener listener, IntentFilter filter) {
        unregister(listener);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.onBroadcast(intent);
            }
        };
        receivers.put(listener, receiver);
        AppContext.getContext().registerReceiver(receiver, filter);
    }

    public static synchronized void unregister(BroadcastListener listener) {
        BroadcastReceiver receiver = receivers.remove(listener);
        if (receiver != null) {
            AppContext.getContext().unregisterReceiver(receiver);
        }
    }
}
