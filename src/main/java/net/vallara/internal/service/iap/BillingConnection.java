/*
 * Shares one binding to the in-app billing service among all callers. connect returns the service
 * at once when it is already bound. Otherwise it queues the callback, and only the first waiting
 * caller builds a ServiceConnector and starts the bind. When the bind succeeds, every queued
 * callback gets the service. When the binding drops, the service and connector are cleared, any
 * callbacks still waiting get a service_disconnected error, and the next connect binds again.
 * Queued callbacks run on the handler of the thread that made the first connect.
 */
package net.vallara.internal.service.iap;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import net.vallara.common.error.AcbError;
import net.vallara.internal.service.support.ResultCallback;
import net.vallara.internal.service.support.ServiceConnector;
import net.vallara.internal.service.support.ServiceUtils;

import java.util.ArrayList;

final class BillingConnection {
    /**
     * Must be set before the first connect, because the connector binds through this context.
     */
    Context context;
    IInAppBillingService service;
    /**
     * Callbacks waiting for the bind to finish; null whenever nobody is waiting.
     */
    ArrayList<ResultCallback<IInAppBillingService>> pendingCallbacks;
    /**
     * Non-null from the first bind attempt until disconnect; while it is set, later connect calls
     * only queue and do not bind a second time.
     */
    ServiceConnector serviceConnector;

    final synchronized void connect(final ResultCallback<IInAppBillingService> callback) {
        if (service != null) {
            callback.onResult(service, null);
            return;
        }

        if (pendingCallbacks == null) {
            pendingCallbacks = new ArrayList<ResultCallback<IInAppBillingService>>();
        }

        pendingCallbacks.add(callback);

        if (serviceConnector != null) {
            return;
        }

        serviceConnector = new ServiceConnector(context);
        ServiceConnector connector = serviceConnector;

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit, which bindService requires for service
        // intents on Android 5.0 and later.
        intent.setPackage("com.android.vending");
        connector.callback = new ServiceConnector.ConnectionListener() {
            @Override
            public final void onConnected(IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                if (pendingCallbacks != null) {
                    // Walks over a copy so that a callback which changes pendingCallbacks cannot
                    // break the loop.
                    ArrayList<ResultCallback<IInAppBillingService>> list = new ArrayList<ResultCallback<IInAppBillingService>>(pendingCallbacks);
                    for (ResultCallback<IInAppBillingService> c : list) {
                        c.onResult(service, null);
                    }
                    pendingCallbacks = null;
                }
            }

            @Override
            public final void onDisconnected() {
                // Clearing both fields makes the next connect start a fresh bind instead of
                // waiting on a dead connector.
                service = null;
                serviceConnector = null;

                if (pendingCallbacks != null && !pendingCallbacks.isEmpty()) {
                    AcbError error = new AcbError("service_disconnected", null, (byte) 0);

                    ArrayList<ResultCallback<IInAppBillingService>> list = new ArrayList<ResultCallback<IInAppBillingService>>(pendingCallbacks);
                    for (ResultCallback<IInAppBillingService> c : list) {
                        c.onResult(null, error);
                    }
                }
                pendingCallbacks = null;
            }
        };

        // Connection events are posted to this thread's looper, or to the main looper if this
        // thread has none; the handler must be set before binding because the connector posts to
        // it.
        connector.handler = ServiceUtils.currentHandler();

        // A newly built connector starts with connected false and no binder, so here the bind
        // request is the normal path; notifyConnected only covers a connector that already holds a
        // live binder.
        if (connector.connected.get() && connector.binder != null) {
            connector.notifyConnected();
        } else {
            connector.context.bindService(intent, connector.connection, Context.BIND_AUTO_CREATE);
        }
    }
}
