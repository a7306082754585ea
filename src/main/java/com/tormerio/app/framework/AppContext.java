/*
 * Static holder of the application context, for code that has no activity, plus two device-id
 * helpers. setContext is package-private, so only framework classes set the context. getDefaultId
 * reads ANDROID_ID, and setCustomerIdListener passes on the unique id that AdvertisingUtils
 * delivers asynchronously; both need the context to be set first.
 */
package com.tormerio.app.framework;

import android.content.Context;
import android.provider.Settings;

import net.vallara.common.utils.AdvertisingUtils;

/**
 * Holds the application context; HSApplication sets it first thing in onCreate.
 */
public final class AppContext {
    /**
     * Null until setContext runs; getContext returns it as it is.
     */
    private static Context context;

    public interface Callback {
        void onResult(String result);
    }

    public interface CustomerIdListener {
        void onCustomerIdReady(String customerId);
    }

    private AppContext() {
    }

    static void setContext(Context appContext) {
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The device id used when no advertising id can be had: the ANDROID_ID.
     */
    public static String getDefaultId() {
        // Dereferences the stored context, so calling this before it is set throws
        // NullPointerException.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Hands the listener the app's unique user id (AdvertisingUtils) as the customer id once it is
     * known; call on a thread with a Looper.
     */
    public static void setCustomerIdListener(final CustomerIdListener listener) {
        // The listener gets the id unchanged, on whichever thread AdvertisingUtils delivers the
        // result.
        AdvertisingUtils.getUniqueIdAsync(new Callback() {
            @Override
            public void onResult(String uniqueId) {
                listener.onCustomerIdReady(uniqueId);
            }
        });
    }
}
