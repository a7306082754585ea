/*
 * Application entry point that starts the app's services in a fixed order. It records the launch
 * time, starts localisation, country detection, push and remote tasks, and then starts analytics,
 * attribution and consent handling. After that it starts the ad stack, runs the picture
 * catalogue's one-time upgrades and rebuilds the catalogue. The static fields carry process-wide
 * state that other screens read and write.
 */
package com.norsalix.game.colorfy;

import com.norsalix.game.colorfy.model.picture.PictureManager;
import com.norsalix.game.colorfy.sync.RemoteFolderSync;
import com.norsalix.game.colorfy.upgrade2.DisplayDBUpgradeHelper;
import com.norsalix.game.colorfy.upgrade2.FolderSyncUpgradeHelper;
import com.norsalix.game.colorfy.upgrade2.LevelConfigToDBUpgradeHelper;
import com.norsalix.game.colorfy.upgrade2.LoadOldUserPictureInfoUpgradeHelper;
import com.norsalix.game.colorfy.upgrade2.NewTagUpgradeHelper;
import com.talsaria.ads.AdStack;
import com.talsaria.localization.LocalizedStrings;
import com.tormerio.app.framework.ConsentManager;
import com.tormerio.app.framework.HSApplication;
import com.tormerio.app.push.PushRegisterCallback;
import com.tormerio.app.push.PushTokenManager;
import com.tormerio.app.rtot.RtotManager;
import com.tormerio.commons.attribution.appsflyer.AttributionManager;
import com.tormerio.commons.country.CountryCodeManager;
import com.norsalix.game.colorfy.stats.EventLogger;
import com.umeng.message.PushAgent;

import com.art.color.number.coloring.book.cn.R;

import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.util.SdkInfo;
import net.vallara.autopilot.AutopilotEvents;
import net.vallara.autopilot.core.AutopilotManager;
import net.vallara.common.analytics.AnalyticsLogger;
import net.vallara.common.analytics.attribution.AttributionHelper;
import net.vallara.common.utils.ContentProviderHelper;
import net.vallara.goldeneye.config.ConfigProvider;
import net.vallara.internal.service.Services;
import net.vallara.logevent.util.SessionPrefs;
import net.vallara.trident.AcbAPTrident;

/**
 * The app's Application. Besides the framework start it keeps where the user is in the app and
 * when the process was launched.
 */
public class AppContextHolder extends HSApplication {
    /**
     * These three are static and written from elsewhere, so they are shared by every screen and
     * live until the process ends.
     */
    public static String launchSource;
    public static String currentScreen;
    public static String lastTag;

    private static long launchTime;

    /**
     * Milliseconds since the epoch at the start of onCreate, or 0 before the Application is
     * created.
     */
    public static long getLaunchTime() {
        return launchTime;
    }

    /**
     * The install attribution, which may carry a deep link, has not answered yet.
     */
    public static boolean hasPendingDeepLink() {
        // Reads the attribution manager's resultPending flag through the framework's global
        // context, so it is only meaningful after onCreate has run.
        return AttributionManager.getInstance(com.tormerio.app.framework.AppContext.getContext()).resultPending;
    }

    @Override
    public void onCreate() {
        // Taken before super.onCreate so the time also covers the framework's own start.
        launchTime = System.currentTimeMillis();
        super.onCreate();
        // the localized texts, so that a change of the device language sends "language_changed"
        LocalizedStrings.getInstance();
        // country detection: SIM, network, then the IP-locale server
        CountryCodeManager.getInstance();
        // the maker's services (feedback, region), remote task content on each session start, and
        // the push token registration
        Services.initialize(this);
        RtotManager.getInstance();
        PushAgent.getInstance(this).register(new PushRegisterCallback(PushTokenManager.getInstance()));

        // Analytics: autopilot, the Flurry/Facebook/Trident back ends, and what consent allows
        // (Trident uploads, AppsFlyer attribution).
        AutopilotEvents.appContext = this;
        AutopilotManager.Holder.INSTANCE.init(this);
        ContentProviderHelper.markStartTime();
        AnalyticsLogger.init(this);
        AcbAPTrident.initialize(this);
        // Consent is pushed to the analytics uploader only when it is decided and differs from the
        // stored value. For example, ACCEPTED with nothing stored gives TRUE.equals(null), which
        // is false, so true is sent. ACCEPTED with TRUE stored sends nothing, and TO_BE_CONFIRMED
        // never sends.
        ConsentManager.ConsentState consent = ConsentManager.getConsentState();
        Boolean recorded = SessionPrefs.getGdprConsentGranted(this);
        if (consent != ConsentManager.ConsentState.TO_BE_CONFIRMED
                && !Boolean.valueOf(consent == ConsentManager.ConsentState.ACCEPTED).equals(recorded)) {
            AcbAPTrident.setGdprConsentGranted(consent == ConsentManager.ConsentState.ACCEPTED);
        }
        AttributionHelper.start();
        // the launch clock of the launch-step times, and the new user's first step
        EventLogger.onAppLaunch();
        // Every later change of consent is always pushed and attribution restarted, with no
        // comparison against the stored value.
        ConsentManager.addConsentStateListener(new ConsentManager.ConsentStateListener() {
            @Override
            public void onConsentStateChanged(ConsentManager.ConsentState oldState, ConsentManager.ConsentState newState) {
                AcbAPTrident.setGdprConsentGranted(newState == ConsentManager.ConsentState.ACCEPTED);
                AttributionHelper.start();
            }
        });

        // Ads: the ad SDK's context (sessions, first-activity vendor start), the ad config, the
        // splash config, then the ad SDK with its placements and their preloads.
        net.vallara.ads.common.util.AppContext.init(this);
        // The provider needs the ad SDK context set on the line before it. AdStack.init comes
        // last, so placements read the configuration already installed.
        AdsConfig.setProvider(new ConfigProvider(this, "ads", R.raw.ads, String.valueOf(SdkInfo.version)));
        AdsConfig.initSplash();
        AdStack.init();

        // The picture catalogue, with a database, database thread and list of this Application's:
        // the bundled folder is synced first, so that the catalogue exists, then each upgrade step
        // runs once; the catalogue is then built from the database (the splash waits for
        // "picture_init_finished") and the server's folder synced.
        PictureManager.init();
        new FolderSyncUpgradeHelper().upgrade(this);
        new LoadOldUserPictureInfoUpgradeHelper().upgrade(this);
        new LevelConfigToDBUpgradeHelper().upgrade(this);
        new DisplayDBUpgradeHelper().upgrade(this);
        new NewTagUpgradeHelper().upgrade(this);
        PictureManager.getInstance().reloadPictures();
        RemoteFolderSync.start();
    }
}
