/*
 * Owns three Handlers created once in a lazily loaded singleton: one on the main looper and two on
 * their own started HandlerThreads, so background work can be split between two queues.
 */
package net.vallara.ads.common.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public final class ThreadHub {
    public Handler mainHandler;
    public Handler placementHandler;
    public Handler workerHandler;

    public static final class ThreadHubHolder {
        private static final ThreadHub instance = new ThreadHub();

        public static ThreadHub getInstance() {
            return instance;
        }
    }

    private ThreadHub() {
        // Each thread is started before getLooper is called, so its looper is ready for the
        // Handler.
        HandlerThread handlerThread = new HandlerThread("net.vallara.goldeneye");
        handlerThread.start();
        this.workerHandler = new Handler(handlerThread.getLooper());
        this.mainHandler = new Handler(Looper.getMainLooper());
        handlerThread = new HandlerThread("com.acb.loadcontroller.AcbAdPlacementController");
        handlerThread.start();
        this.placementHandler = new Handler(handlerThread.getLooper());
    }

    public static void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs synchronously; on other threads it is queued and
        // runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            ThreadHubHolder.getInstance().mainHandler.post(runnable);
        }
    }
}
