/*
 * Sends ad and app events to the autopilot content provider. Each public method packs its
 * arguments into a Bundle and passes it, with a call name, to ProviderCaller.callWithRetry at the
 * URI from AutopilotProvider. Every method reads the shared static appContext, so it must be set
 * before any of them runs. AdType supplies the integer codes that logAdClick turns into event
 * names.
 */
package net.vallara.autopilot;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import net.vallara.autopilot.core.AutopilotProvider;
import net.vallara.autopilot.utils.ProviderCaller;
import net.vallara.autopilot.utils.DebugLog;

public final class AutopilotEvents {

    public final static class AdType {

        public static final int NATIVE = 1;
        public static final int INTERSTITIAL = 2;
        public static final int REWARDED_VIDEO = 3;
        public static final int BANNER = 4;
        private static final int[] ALL = {NATIVE, INTERSTITIAL, REWARDED_VIDEO, BANNER};

        public static int[] getAll() {
            // A clone is returned, so callers cannot change the shared array.
            return ALL.clone();
        }

        protected AdType() {
        }
    }

    // Fields ==================================================================

    public static Context appContext;

    // Public ==================================================================

    public static void requestActiveFramework() {
        // This request sends no argument and no extras.
        ProviderCaller.callWithRetry(appContext, AutopilotProvider.getProviderUri(appContext), "CALL_REQUEST_ACTIVE_FRAMEWORK", null, null);
    }

    public static void logAdClick(final int adType, final String adId) {

        // Any adType other than the four AdType codes leaves the name empty, and the click is
        // still sent.
        String adTypeName = "";
        switch (adType) {
            case AdType.NATIVE:
                adTypeName = "ad_click_native";
                break;
            case AdType.INTERSTITIAL:
                adTypeName = "ad_click_interstitial";
                break;
            case AdType.REWARDED_VIDEO:
                adTypeName = "ad_click_rewarded_video";
                break;
            case AdType.BANNER:
                adTypeName = "ad_click_banner";
                break;
        }

        Bundle b = new Bundle();
        b.putString("EXTRA_KEY_AD_TYPE", adTypeName);
        // The ad id is stored under the network key.
        b.putString("EXTRA_KEY_AD_NETWORK", adId);
        ProviderCaller.callWithRetry(appContext, AutopilotProvider.getProviderUri(appContext), "CALL_LOG_AD_CLICK", null, b);

    }

    public static void logAppEvent(final String eventName, final Double eventValue) {
        Bundle b = new Bundle();
        b.putString("EXTRA_KEY_EVENT_NAME", eventName);
        // A null value leaves the key out of the bundle instead of storing zero.
        if (eventValue != null) {
            b.putDouble("EXTRA_KEY_EVENT_VALUE", eventValue);
        }

        ProviderCaller.callWithRetry(appContext, AutopilotProvider.getProviderUri(appContext), "CALL_LOG_APP_EVENT", null, b);
    }

    public static void logTopicEvent(final String topicID, final String eventName, final Double eventValue) {
        Bundle b = new Bundle();

        // A null or empty topicID is reported through DebugLog.assertFailed and nothing is sent;
        // eventName is not checked.
        if (TextUtils.isEmpty(topicID)) {
            DebugLog.assertFailed(appContext, "topicID must not be null. (topicID: " + topicID + ")");
            return;
        } else {
            b.putString("EXTRA_KEY_TOPIC_ID", topicID);
        }

        b.putString("EXTRA_KEY_EVENT_NAME", eventName);
        if (eventValue != null) {
            b.putDouble("EXTRA_KEY_EVENT_VALUE", eventValue);
        }

        ProviderCaller.callWithRetry(appContext, AutopilotProvider.getProviderUri(appContext), "CALL_LOG_TOPIC_EVENT", null, b);
    }

}
