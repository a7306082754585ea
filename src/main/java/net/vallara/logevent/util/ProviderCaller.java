/*
 * Calls a content provider method through the application context, trying again while it returns
 * no result. The async form posts the same call to the handler from TridentThread.getHandler() and
 * drops the result.
 */
package net.vallara.logevent.util;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import net.vallara.logevent.inner.TridentThread;

public final class ProviderCaller {
    public static Bundle callProvider(Context context, Uri uri, String method, String arg, Bundle extras) {
        if (context == null || uri == null) {
            return null;
        }
        try {
            // Retry a few times while the provider returns no result
            for (int i = 0; i < 3; i++) {
                Bundle call = context.getApplicationContext().getContentResolver().call(uri, method, arg, extras);
                if (call != null) {
                    return call;
                }
                try {
                    Thread.sleep(3);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return context.getApplicationContext().getContentResolver().call(uri, method, arg, extras);
        } catch (SecurityException | IllegalStateException | IllegalArgumentException e2) {
            return null;
        }
    }

    /**
     * The arg passed on is always null, and the returned Bundle is not used.
     */
    public static void callProviderAsync(final Context context, final Uri uri, final String method, final Bundle extras) {
        TridentThread.getHandler().post(new Runnable() {
            @Override
            public final void run() {
                ProviderCaller.callProvider(context, uri, method, null, extras);
            }
        });
    }
}
