/*
 * init runs its steps on the caller's thread, in this order: AppContext, then the test mode, then
 * a reset of the three ad managers. Only the listener call goes to the main handler. Nothing
 * guards against a second call, so calling init again repeats every step and resets the managers
 * again.
 */
package net.vallara;

import android.app.Application;

import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.ThreadHub;
import net.vallara.ads.expressad.ExpressAdLoader;
import net.vallara.ads.interstitialad.InterstitialManager;
import net.vallara.ads.rewardedvideo.RewardedVideoManager;

/**
 * The ad SDK's entry: init starts it for the Application, with its ad managers' placements made
 * anew, and tells the listener, on the main thread, once it can serve ads.
 */
public final class AdsSdk {
    /** Firebase Analytics, when the app has it; ad events go there too. */
    public static Object firebaseAnalytics;

    private static final AdsSdk instance = new AdsSdk();

    public interface InitListener {
        void onInitialized();
    }

    public static AdsSdk getInstance() {
        return instance;
    }

    public void init(Application application, final InitListener listener) {
        AppContext.init(application);
        // This is net.vallara.AppConfig, whose init reads the test mode only once.
        AppConfig.init();
        InterstitialManager.getInstance().reset();
        ExpressAdLoader.getInstance().reset();
        RewardedVideoManager.getInstance().reset();
        // The listener is posted even when init is called on the main thread, so it runs after
        // init returns. A null listener is skipped.
        ThreadHub.ThreadHubHolder.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInitialized();
                }
            }
        });
    }
}
