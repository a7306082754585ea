/*
 * Connects to a bound Android service and reports connect and disconnect to a ConnectionListener
 * on a chosen handler. onServiceConnected links a death recipient, stores the binder and calls
 * notifyConnected. A death or disconnect clears the binder and posts a DisconnectNotifier. The
 * connected flag makes sure each connect and each disconnect is reported once. handler and
 * callback must be set before binding.
 */
package net.vallara.internal.service.support;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ServiceConnector {
    public final Context context;
    public IBinder binder;
    public Handler handler;
    /**
     * Flips false to true on connect and true to false on death or disconnect; compareAndSet on it
     * stops binderDied and onServiceDisconnected from both reporting the same loss.
     */
    public AtomicBoolean connected = new AtomicBoolean(false);
    public ConnectionListener callback;

    public ServiceConnector(Context context) {
        this.context = context;
    }
    
    // Bookkeeping for death or disconnection
    IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            AcbLogger.log(context, Log.DEBUG, "service died, thread:" + Thread.currentThread().getName());

            // Only the first loss report while connected gets past this check; a later one finds
            // the flag already false and does nothing.
            if (connected.compareAndSet(true, false)) {
                if (binder != null) {
                    try {
                        // Unlinking can throw when the binder is already dead, and that failure
                        // does not matter once the connection is being cleared.
                        binder.unlinkToDeath(deathRecipient, 0);
                    } catch (Exception e) {
                        // ignore
                    }
                }
                binder = null;

                if (callback != null) {
                    // Posting moves onDisconnected onto the handler's thread instead of the thread
                    // that reported the death.
                    handler.post(new DisconnectNotifier(ServiceConnector.this));
                }
            }
        }
    };
    public ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                // Linking comes first; if it throws because the binder is already dead, the
                // exception is logged and the binder is neither stored nor reported.
                iBinder.linkToDeath(deathRecipient, 0);
                ServiceConnector.this.binder = iBinder;
                notifyConnected();
            } catch (Exception e) {
                e.printStackTrace();
                AcbLogger.log(context, Log.DEBUG, "err:" + e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            AcbLogger.log(context, Log.DEBUG, "ComponentName:" + componentName + " thread:" + Thread.currentThread().getName());

            // Handled the same way as binderDied; if a death was already reported, the flag is
            // false and this call does nothing.
            if (connected.compareAndSet(true, false)) {
                if (binder != null) {
                    try {
                        binder.unlinkToDeath(deathRecipient, 0);
                    } catch (Exception e) {
                        // ignore
                    }
                }
                binder = null;

                if (callback != null) {
                    handler.post(new DisconnectNotifier(ServiceConnector.this));
                }
            }
        }
    };

    public final void notifyConnected() {
        // Reports a connect once per transition to connected; the listener reads binder when the
        // posted runnable runs, not when it was posted.
        if (connected.compareAndSet(false, true)) {
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onConnected(binder);
                    }
                });
            }
        }
    }

    public interface ConnectionListener {
        void onConnected(IBinder binder);

        void onDisconnected();
    }
}
