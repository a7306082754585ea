/*
 * Supplies a per-install identifier. getUniqueId first returns a value cached in memory or in the
 * framework_application preferences. Otherwise it seeds one from the advertising ID, or from
 * AppContext's default ID when that is empty, and persists it. getAdvertisingId makes a blocking
 * Play services lookup, so the synchronous getters belong off the main thread. getUniqueIdAsync
 * runs the work on a worker thread and hands the result back through a Handler.
 */
package net.vallara.common.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.Preferences;

public final class AdvertisingUtils {

    private static String uniqueId;

    private static String advertisingId;

    public static String getUniqueId() {
        if (!TextUtils.isEmpty(uniqueId)) {
            return uniqueId;
        }

        uniqueId = Preferences.getInstance(AppContext.getContext(), "framework_application").getString("hs.app.application.uniqueId", "");
        if (TextUtils.isEmpty(uniqueId)) {
            String adId = AdvertisingUtils.getAdvertisingId(AppContext.getContext());
            if (TextUtils.isEmpty(adId)) {
                adId = AppContext.getDefaultId();
            }

            // Reads the preference again just before saving, so an ID stored in the meantime by
            // another caller is kept rather than overwritten.
            uniqueId = Preferences.getInstance(AppContext.getContext(), "framework_application").getString("hs.app.application.uniqueId", "");
            if (TextUtils.isEmpty(uniqueId)) {
                uniqueId = adId;
                Preferences.getInstance(AppContext.getContext(), "framework_application").putString("hs.app.application.uniqueId", uniqueId);
            }
        }

        return uniqueId;
    }

    public static String getAdvertisingId(Context context) {
        // An empty string is cached after a failed lookup, so a failure is not retried for the
        // life of the process.
        if (advertisingId != null) {
            return advertisingId;
        }

        try {
            AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
            if (advertisingIdInfo != null) {
                advertisingId = advertisingIdInfo.getId();
            }
        } catch (Throwable t) {
            Logger.debug("AcbAdUtils", t.toString());
        }

        if (advertisingId == null) {
            advertisingId = "";
        }

        return advertisingId;
    }

    public static void getUniqueIdAsync(final AppContext.Callback callback) {
        // This fast path invokes the callback synchronously on the calling thread, without the
        // null check used below.
        if (!TextUtils.isEmpty(uniqueId)) {
            callback.onResult(uniqueId);
            return;
        }

        // The Handler binds to the calling thread's Looper, so that thread must have one, and the
        // callback later runs there.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = AdvertisingUtils.getUniqueId();
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            }
        }).start();
    }
}
