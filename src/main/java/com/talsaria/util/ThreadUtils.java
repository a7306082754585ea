/*
 * Hands work to a looper's thread. It runs the work inline when the caller is already on that
 * thread, and posts it otherwise; the delayed variant always posts to the main thread.
 */
package com.talsaria.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread or on a given looper's thread.
 */
public final class ThreadUtils {
    /**
     * Created when the class loads. The main looper always exists, so this works from any thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ThreadUtils() {
    }

    /**
     * Runs at once when called on the main thread, otherwise posts to it.
     */
    public static void runOnMainThread(Runnable runnable) {
        runOn(Looper.getMainLooper(), runnable);
    }

    public static void postDelayed(long delayMillis, Runnable runnable) {
        // Always posts, even from the main thread, so the runnable never runs inline and runs no
        // sooner than delayMillis.
        mainHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * Runs at once when called on the looper's thread, otherwise posts to it.
     */
    public static void runOn(Looper looper, Runnable runnable) {
        // Only the target looper's own thread has myLooper equal to it. A thread without a looper
        // gets null, so it always posts.
        if (Looper.myLooper() == looper) {
            runnable.run();
        } else {
            // A new Handler for each call. If the looper has quit, post returns false and the
            // runnable never runs.
            new Handler(looper).post(runnable);
        }
    }
}
