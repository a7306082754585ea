/*
 * Calls a ContentProvider method through the application context's ContentResolver, either
 * synchronously with retries or posted to the main thread.
 */
package net.vallara.autopilot.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import net.vallara.autopilot.core.MainThread;

public final class ProviderCaller {

    public static Bundle callWithRetry(
            final Context context, final Uri uri, final String method, final String arg, final Bundle extras) {
        // A null context or uri returns null without making any call.
        if (context != null && uri != null) {
            try {
                // Retry a few times while the provider returns null.
                final int maxTime = 3;
                // Up to three calls, separated by 3 ms sleeps, stop at the first non-null Bundle.
                // A fourth call's result is then returned as is, so a provider that keeps
                // answering null is called four times.
                for (int i = 0; i < maxTime; ++i) {
                    Bundle result =
                            context.getApplicationContext().getContentResolver().call(uri, method, arg, extras);
                    if (result != null) {
                        return result;
                    }
                    try {
                        Thread.sleep(3);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return context.getApplicationContext().getContentResolver().call(uri, method, arg, extras);
            } catch (SecurityException | IllegalStateException | IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    public static void callAsync(final Context context, final Uri uri, final String method, final Bundle extras) {
        // Runs on the main thread's handler and discards the result, so callers get no reply or
        // error.
        MainThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                callWithRetry(context, uri, method, null, extras);
            }
        });
    }
}
