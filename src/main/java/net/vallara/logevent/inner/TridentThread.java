/*
 * Starts one HandlerThread named AcbApTridentThread on the first getHandler call and returns the
 * same Handler after that; synchronization stops concurrent first calls from starting two threads.
 */
package net.vallara.logevent.inner;

import android.os.Handler;
import android.os.HandlerThread;

public final class TridentThread {
    public static synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread handlerThread = new HandlerThread("AcbApTridentThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        return handler;
    }

    private static Handler handler;
}
