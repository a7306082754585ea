/*
 * Calls a content provider method through the application's ContentResolver, retries while it
 * returns null, and turns any failure into null.
 */
package net.vallara.ads.common.util;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.crashlytics.android.core.CrashlyticsCore;

public final class ProviderCall {
    public static Bundle call(Uri uri, String str, Bundle bundle) {
        // Uses the context held by AppContext, which must be set first.
        return callWithRetry(AppContext.getContext(), uri, str, bundle);
    }

    public static Bundle callWithRetry(Context context, Uri uri, String str, Bundle bundle) {
        try {
            // Up to three null results are each followed by a 3 ms sleep, then a fourth call's
            // result is returned as is, null included.
            for (int i = 0; i < 3; i++) {
                Bundle call = context.getApplicationContext().getContentResolver().call(uri, str, null, bundle);
                if (call != null) {
                    return call;
                }
                try {
                    Thread.sleep(3);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    try {
                        CrashlyticsCore.getInstance().logException(e);
                    } catch (Throwable th) {
                    }
                }
            }
            return context.getApplicationContext().getContentResolver().call(uri, str, null, bundle);
        } catch (Throwable th2) {
            return null;
        }
    }
}
