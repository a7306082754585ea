/*
 * Keeps two links per registration, listener to its receiver and receiver to the context it was
 * registered with. Both are updated together under the class lock.
 */
package net.vallara.ads.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers broadcast listeners with the application context, one receiver per listener, so a
 * listener can be registered again with a new filter after unregistering. A receiver is
 * unregistered from the context it was registered with; one that context no longer holds is
 * just forgotten.
 */
public final class BroadcastRegistrar {
    private static final Map<BroadcastListener, BroadcastReceiver> receivers = new HashMap<>();
    private static final Map<BroadcastReceiver, Context> contexts = new HashMap<>();

    public static synchronized void register(final BroadcastListener listener, IntentFilter filter) {
        // Unregistering first means a listener never has two receivers, so registering again
        // replaces the old filter rather than adding to it.
        unregister(listener);
        // A new receiver each time; it only forwards the intent to the listener.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.onBroadcast(intent);
            }
        };
        Context context = AppContext.getContext();
        receivers.put(listener, receiver);
        contexts.put(receiver, context);
        context.registerReceiver(receiver, filter);
    }

    public static synchronized void unregister(BroadcastListener listener) {
        BroadcastReceiver receiver = receivers.remove(listener);
        if (receiver != null) {
            try {
                // register always fills both maps together, so a context is found for any receiver
                // still in receivers.
                contexts.remove(receiver).unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // Android throws IllegalArgumentException for a receiver the context does not
                // hold. Both map entries are already gone by then.
                Logger.debug("BroadcastRegistrar", "receiver was gone: " + e.getMessage());
            }
        }
    }
}
