/*
 * Starts a vendor SDK early and asynchronously through ToutiaoAdInitializer, passing null and the
 * main-thread handler from ThreadHub; no other vendor is started here.
 */
package net.vallara.ads.base;

import android.app.Application;

import net.vallara.ads.adadapter.ToutiaoAdInitializer;
import net.vallara.ads.common.util.ThreadHub;

/**
 * Starts the vendor SDKs that need an early start, once the app shows its first activity.
 */
public final class AdsInitializer {
    public static void initialize(Application application) {
        ToutiaoAdInitializer.initializeAsync(null, ThreadHub.ThreadHubHolder.getInstance().mainHandler);
    }
}
