/*
 * Starts one background HandlerThread when the class loads and exposes its Handler. All posted
 * work runs on that single thread in the order it was posted.
 */
package net.vallara.internal.service.thread;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The services' background thread for work kept off the caller's thread.
 */
public final class WorkerThread {
    public static final Handler handler;

    static {
        HandlerThread thread = new HandlerThread("AcbServiceWorker");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    private WorkerThread() {
    }
}
