/*
 * Initializes the Toutiao ad SDK, guarded by a static flag. initializeAsync returns at once: it
 * runs the callback inline if the SDK is already initialized, and otherwise it posts doInitialize
 * to the given main handler. The callback is then posted back to the thread that called
 * initializeAsync. doInitialize finds an app id and name by falling back through several config
 * sections and calls TTAdSdk.init only with a non-empty id. Its finally block posts the callback
 * whether or not init succeeded.
 */
package net.vallara.ads.adadapter;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;

import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.JsonUtils;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.loader.AdConfig;

public final class ToutiaoAdInitializer {

    /**
     * Set only after TTAdSdk.init returns. It is volatile so that the unsynchronized check in
     * doInitialize sees a value written on another thread.
     */
    public static volatile boolean initialized = false;

    public static synchronized void initializeAsync(final Runnable runnable, final Handler mainHandler) {

        if (initialized) {
            if (runnable != null) {
                runnable.run();
            }
            return;
        }

        // The no-argument Handler binds to the calling thread's Looper, so the callback comes back
        // on the caller's thread. A calling thread without a Looper throws here.
        final Handler workHandler = new Handler();
        // Calls made before the posted task finishes each post their own doInitialize. The flag
        // check there limits init to one successful run, but every callback is still posted.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                doInitialize(runnable, workHandler);
            }
        });
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static void doInitialize(final Runnable runnable, final Handler mainHandler) {
        try {
            if (!initialized) {
                Logger.debug("ToutiaoAdCommon", "initialize");
                // The splash section of the loaded ad config is tried first, and later sections
                // are read only while the id is still empty.
                String appId = JsonUtils.getStringOrDefault(
                        AdConfig.values,
                        "",
                        "toutiaosplash",
                        "appid");
                String appName = JsonUtils.getStringOrDefault(
                        AdConfig.values,
                        "",
                        "toutiaosplash",
                        "appname");

                if (TextUtils.isEmpty(appId)) {
                    // The name is replaced together with the id, so it comes from the section that
                    // supplied the id, or from the last section tried if none did.
                    appId = AdsConfig.getString("", "adAdapter", "toutiaointerstitial", "appid");
                    appName = AdsConfig.getString("", "adAdapter", "toutiaointerstitial", "appname");
                }


                if (TextUtils.isEmpty(appId)) {
                    appId = AdsConfig.getString("", "adAdapter", "toutiaobanner", "appid");
                    appName = AdsConfig.getString("", "adAdapter", "toutiaobanner", "appname");
                }

                if (TextUtils.isEmpty(appId)) {
                    appId = AdsConfig.getString("", "adAdapter", "toutiaonative", "appid");
                    appName = AdsConfig.getString("", "adAdapter", "toutiaonative", "appname");
                }

                if (TextUtils.isEmpty(appId)) {
                    appId = AdsConfig.getString("", "adAdapter", "toutiao", "appid");
                    appName = AdsConfig.getString("", "adAdapter", "toutiao", "appname");
                }

                Logger.info("ToutiaoAdCommon","appID   "+appId+"  appName  "+appName);


                // If no section has an id, the SDK is left uninitialized and the flag stays false,
                // so a later call tries again.
                if (!TextUtils.isEmpty(appId)) {
                    TTAdSdk.init(AppContext.getContext(), new TTAdConfig.Builder()
                            .appId(appId)
                            .useTextureView(true) //使用TextureView控件播放视频
                            .appName(appName)
                            .titleBarTheme(-1)
                            .allowShowNotify(true) //是否允许sdk展示通知栏提示
                            .allowShowPageWhenScreenLock(true) //是否在锁屏场景支持展示广告落地页
                            .debug(Logger.isDebuggable())
                            .directDownloadNetworkType(4, 3) //允许直接下载的网络状态集合
                            .supportMultiProcess(true)//是否支持多进程
                            .build());
                    initialized = true;
                }
            }
        } catch (Throwable exception) {
            // Any Throwable from the config lookups or init is only logged, and the flag stays
            // false if init threw.
            Logger.info("ToutiaoAdCommon", "init exception:  " + Log.getStackTraceString(exception));
        } finally {
            // Runs after success, failure and exception alike. When reached through
            // initializeAsync, this handler is the caller-thread handler, not the main one.
            if (runnable != null && mainHandler != null) {
                mainHandler.post(runnable);
            }
        }
    }
}
