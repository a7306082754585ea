/*
 * Runs the app's ad paths under Robolectric: preload, show and close for interstitials and
 * rewarded ads, banner loading, splash waterfalls, switch-driven gating, and an HTTP body that
 * arrives after the connect timeout. Each test gets a new activity that is registered as the top
 * activity. Asynchronous results are collected in one-element arrays that anonymous callbacks
 * write into. The waitFor helper drives the main looper and sleeps until a condition holds, and
 * findAd searches a view tree for the placeholder ad. Several tests replace parts of AdsConfig
 * with edited copies to set up a case, such as switches or an extra placement.
 */
package com.talsaria.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.vallara.ads.base.AcbAdapter;
import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.ActivityTracker;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.common.util.JsonUtils;
import net.vallara.ads.common.util.ThreadHub;
import net.vallara.ads.common.http.HttpRequest;
import net.vallara.ads.expressad.PrepareAdTask;
import net.vallara.ads.expressad.ExpressAdView;
import net.vallara.ads.loader.LoadListener;
import net.vallara.ads.loader.WaterfallLoader;
import net.vallara.ads.placement.AdConfig;
import net.vallara.ads.placement.AdType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's ad jobs against the vendor SDK stand-ins, with the shipped ad config that the
 * Application sets (raw/ads, raw/splash) and the ad stack it starts (AdStack.init: placements
 * and their preloads).
 */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    /**
     * This is a plain Activity built and set up per test, used as the host for ads and dialogs.
     */
    private Activity activity;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setContext(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Ad code that asks ActivityTracker for the current activity gets this one.
        ActivityTracker.setTopActivity(activity);
    }

    /**
     * The condition is evaluated on the test thread. Each false result first checks the 30-second
     * deadline, then runs pending main-looper work, then sleeps 5 ms so background threads can
     * make progress.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            // The deadline is only checked after a false result, so a condition that turns true
            // right at the deadline still passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** The stand-ins' placeholder ad: a view carrying the word "Ad". */
    private static View findAd(View view) {
        // contentEquals is used because getText returns a CharSequence that need not be a String.
        if (view instanceof TextView && "Ad".contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The search is depth-first in child order and returns the first match, or null when no
        // view in the tree matches.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findAd(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Callable<Boolean> dialogShowing() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A dismissed dialog reads false, so this waits for a dialog that is actually on
                // screen.
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        };
    }

    /**
     * The condition is true once any value is written to the box, including false, so a negative
     * result also ends the wait.
     */
    private static <T> Callable<Boolean> isSet(final T[] box) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return box[0] != null;
            }
        };
    }

    @Test
    public void interstitialAtEnterPreloadedAtStartShowsAndReportsTheClose() throws Exception {
        // Waits for the preload of the "Enter" placement that the app's start already began.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AdManager.isReady("Enter");
            }
        });
        // The null in the array marks that the callback has not run yet.
        final Boolean[] result = new Boolean[1];
        AdManager.show(activity, "Enter", "Enter", "before", new AdManager.ResultCallback() {
            @Override
            public void onResult(boolean success) {
                result[0] = success;
            }
        });
        waitFor(dialogShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View ad = findAd(dialog.getWindow().getDecorView());
        assertNotNull(ad);
        // A click on the placeholder moves AdManager.showStatus to "clicked".
        ad.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "clicked".equals(AdManager.showStatus);
            }
        });
        // Clicking alone does not finish the show, so the result callback has not run yet.
        assertNull(result[0]);

        // Dismissing the dialog closes the ad, and only then does the callback report success.
        dialog.dismiss();
        waitFor(isSet(result));
        assertTrue(result[0]);
    }

    @Test
    public void rewardedAdPreloadedOnResumeShowsAndPaysOnClose() throws Exception {
        // the start made the placement; a rewarded video loads for a screen, which tops it up on
        // resume
        AdStack.onResume(activity);
        // Waits until a rewarded ad is ready for the "reward" placement and the "bomb" item.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AdManager.isRewardReady("reward", "bomb");
            }
        });
        final Boolean[] shown = new Boolean[1];
        final Boolean[] rewarded = new Boolean[1];
        AdManager.showRewardAd(activity, "toolReward", "reward", "bomb", new AdManager.RewardListener() {
            @Override
            public void onResult(boolean isLoad, boolean isReward) {
                shown[0] = isLoad;
                rewarded[0] = isReward;
            }
        });
        waitFor(dialogShowing());
        assertNotNull(findAd(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        // While the ad is still open, no reward decision has been delivered.
        assertNull(rewarded[0]);

        ShadowDialog.getLatestDialog().dismiss();
        // The listener fires on close. It should report both that an ad loaded and that the reward
        // was earned.
        waitFor(isSet(rewarded));
        assertTrue(shown[0]);
        assertTrue(rewarded[0]);
    }

    @Test
    public void bannerLoadsIntoItsView() throws Exception {
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        final ExpressAdView view = new ExpressAdView(activity, "banner", "");
        container.addView(view);
        view.setAutoSwitchAd(3);
        // The looper is idled so that work the view posts when it is attached and set up runs
        // before the ad is prepared.
        shadowOf(Looper.getMainLooper()).idle();
        final Boolean[] shown = new Boolean[1];
        // PrepareAdTask runs on the main thread. Its callback writes true for shown and false for
        // not shown, and either one ends the wait.
        ThreadHub.runOnMainThread(new PrepareAdTask(view, new ExpressAdView.ShowResultCallback() {
            @Override
            public void onShown() {
                shown[0] = true;
            }

            @Override
            public void onNotShown() {
                shown[0] = false;
            }
        }));
        waitFor(isSet(shown));
        assertTrue(shown[0]);
        assertNotNull(findAd(view));
    }

    @Test
    public void baiduBannerShowsInTheHostsLayout() throws Exception {
        Map<String, Object> baidu = new HashMap<>();
        baidu.put("vendor", "BaiducnBanner");
        baidu.put("placementIds", Arrays.asList("baidu-banner"));
        // The adapter is built straight from a single vendor entry, with no placement config
        // involved.
        AcbAdapter adapter = AcbAdapter.create(activity, AdItem.create(baidu, "banner", null));
        final Object[] loaded = new Object[1];
        adapter.listener = new AcbAdapter.AdLoadListener() {
            @Override
            public void onResult(List<Ad> ads, ErrorInfo error) {
                // Only the ad list is kept. A load that reports ads as null would leave the box
                // empty, and the wait would time out.
                loaded[0] = ads;
            }
        };
        adapter.load();
        waitFor(isSet(loaded));
        FrameLayout host = new FrameLayout(activity);
        // The first loaded ad's view is placed in a layout owned by the test, to check that it
        // renders inside any host.
        host.addView(((AcbExpressAd) ((List<?>) loaded[0]).get(0)).createAdView(activity));
        assertNotNull(findAd(host));
    }

    @Test
    public void bodiesSlowerThanTheConnectTimeoutStillArrive() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // A length of 0 sends a chunked response, so the headers go out at once while the
                // body follows 800 ms later. That is well past the 300 ms connect timeout set on
                // each request.
                exchange.sendResponseHeaders(200, 0);
                OutputStream body = exchange.getResponseBody();
                try {
                    Thread.sleep(800);
                } catch (InterruptedException e) {
                    return;
                }
                body.write("ad".getBytes());
                body.close();
            }
        });
        server.start();
        // the second request waits in the pool's queue while the first downloads
        final Object[] results = new Object[2];
        try {
            for (int i = 0; i < results.length; i++) {
                final int index = i;
                // Listener callbacks are delivered through a main-looper Handler, which is why the
                // loop below has to advance that looper.
                new HttpRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/ad").setConnectTimeout(300)
                        .setListener(new HttpRequest.Listener() {
                            @Override
                            public void onSuccess(HttpRequest request) {
                                results[index] = request.getBodyString();
                            }

                            @Override
                            public void onFailure(HttpRequest request, ErrorInfo error) {
                                results[index] = error;
                            }
                        }).start(new Handler(Looper.getMainLooper()));
            }
            // the main looper's clock follows the real one, which the server's delay takes
            long end = System.currentTimeMillis() + 10000;
            // The loop stops when both slots are filled or after 10 seconds. The assertion below
            // then shows which request, if any, failed or never finished.
            while ((results[0] == null || results[1] == null) && System.currentTimeMillis() < end) {
                Thread.sleep(10);
                // Each step advances the looper's clock by the same 10 ms the thread just slept.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
        } finally {
            server.stop(0);
        }
        // Both requests must deliver "ad". An ErrorInfo in either slot fails the comparison.
        assertEquals(Arrays.asList("ad", "ad"), Arrays.asList(results));
    }

    @Test
    public void splashShowsThePlaceholderAndClosesAfterItsTime() throws Exception {
        Map<String, ?> remote = AdsConfig.getRemoteValues();
        // The loader's static adapter settings are filled from the remote values' "adAdapter" map
        // before the waterfall is built.
        net.vallara.ads.loader.AdConfig.values = JsonUtils.getMap(remote, "adAdapter");
        AdConfig config = AdConfig.create(AdType.SPLASH.tag, "Splash", JsonUtils.getMap(remote, AdType.SPLASH.listName, "Splash"));
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        final List<String> events = new ArrayList<>();
        // Loading starts at index 0 of the first mixing-pool group, which is the Splash
        // placement's first vendor.
        new WaterfallLoader(activity, container, config.poolConfig.mixingPool.get(0), new SplashEvents(events)).loadAt(0);

        shadowOf(Looper.getMainLooper()).idle();
        // A single idle is enough for the load to finish and its view to appear in the container.
        assertEquals(Arrays.asList("loaded GdtSplash"), events);
        assertNotNull(findAd(container));

        // Advancing the clock 5 seconds lets the splash run out. The listener records onAdShown as
        // "closed", and the placeholder has left the container.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Arrays.asList("loaded GdtSplash", "closed GdtSplash"), events);
        assertNull(findAd(container));
    }

    @Test
    public void vendorThatFailsFallsThroughToTheNextInOrder() throws Exception {
        Map<String, Object> gdt = new HashMap<>();
        gdt.put("vendor", "GdtSplash");
        // Each vendor entry carries an explicit priority: 2 for GdtSplash and 1 for BaiducnSplash.
        gdt.put("priority", 2);
        Map<String, Object> baidu = new HashMap<>();
        baidu.put("vendor", "BaiducnSplash");
        baidu.put("placementIds", Arrays.asList("baidu-splash"));
        baidu.put("priority", 1);
        Map<String, Object> group = new HashMap<>();
        group.put("idsList", Arrays.asList(gdt, baidu));
        Map<String, Object> placement = new HashMap<>();
        placement.put("mixingPool", Arrays.asList(group));
        AdConfig config = AdConfig.create(AdType.SPLASH.tag, "Splash", placement);
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        final List<String> events = new ArrayList<>();
        new WaterfallLoader(activity, container, config.poolConfig.mixingPool.get(0), new SplashEvents(events)).loadAt(0);

        shadowOf(Looper.getMainLooper()).idle();
        // Only the Baidu load is recorded. No "failed" entry appears, so the earlier vendor's
        // failure does not reach the listener.
        assertEquals(Arrays.asList("loaded BaiducnSplash"), events);
        assertNotNull(findAd(container));
    }

    @Test
    public void interstitialsFollowTheSwitchesSourcesPolicyAndInterval() {
        // The shipped switches are copied into a HashMap and edited, and the edited copy is then
        // written back through setValue.
        Map<String, Object> switches = new HashMap<>(AdsConfig.getMap("switches"));
        Map<String, Object> sources = new HashMap<>();
        sources.put("exit", false);
        switches.put("sources", sources);
        switches.put("interstitialIntervalSecond", 60);
        Map<String, Object> policy2 = new HashMap<>();
        policy2.put("enabled", false);
        switches.put("policy2", policy2);
        AdsConfig.setValue("switches", switches);

        // With a last time of 0, more than 60 s has passed, so "before" may show. "exit" is turned
        // off by its source switch. At the current time 0 s has passed, which blocks "before". At
        // 61 000 ms ago, 61 s is more than 60 s, so it is allowed again.
        AdManager.lastInterstitialTime = 0;
        assertTrue(AdManager.shouldShow("before"));
        assertFalse(AdManager.shouldShow("exit"));
        AdManager.lastInterstitialTime = System.currentTimeMillis();
        assertFalse(AdManager.shouldShow("before"));
        AdManager.lastInterstitialTime = System.currentTimeMillis() - 61000;
        assertTrue(AdManager.shouldShow("before"));

        // Policy 2 is the one configured above with enabled false. It switches ads off globally,
        // placements included. Applying 0 turns them back on.
        AdSwitches.applyPolicy(2);
        assertFalse(AdSwitches.isEnabled());
        assertFalse(AdManager.isEnabled("drawing"));
        AdSwitches.applyPolicy(0);
        assertTrue(AdManager.isEnabled("drawing"));
    }

    @Test
    public void interstitialWhoseVendorsAllFailReportsNoShow() throws Exception {
        // The single vendor entry has no placement ids, which this test expects to fail to fill.
        Map<String, Object> vendor = new HashMap<>();
        vendor.put("vendor", "GdtInterstitial");
        Map<String, Object> group = new HashMap<>();
        group.put("idsList", Arrays.asList(vendor));
        Map<String, Object> placement = new HashMap<>();
        placement.put("mixingPool", Arrays.asList(group));
        // a placement of its own: the start (AdStack.init) preloads the shipped ones
        Map<String, Object> interstitials = new HashMap<>(AdsConfig.getMap("interstitialAds"));
        interstitials.put("no_fill", placement);
        AdsConfig.setValue("interstitialAds", interstitials);
        Map<String, Object> switches = new HashMap<>(AdsConfig.getMap("switches"));
        Map<String, Object> placements = new HashMap<>(AdsConfig.getMap("switches", "placements"));
        placements.put("no_fill", true);
        switches.put("placements", placements);
        AdsConfig.setValue("switches", switches);

        final Boolean[] result = new Boolean[1];
        AdManager.show(activity, "no_fill", "no_fill", "complete", new AdManager.ResultCallback() {
            @Override
            public void onResult(boolean success) {
                result[0] = success;
            }
        });
        waitFor(isSet(result));
        assertFalse(result[0]);
        // When no vendor fills, showStatus reads "no_fill" and no dialog is created.
        assertEquals("no_fill", AdManager.showStatus);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void placementSwitchedOffShowsNothing() throws Exception {
        Map<String, Object> switches = new HashMap<>(AdsConfig.getMap("switches"));
        Map<String, Object> placements = new HashMap<>(AdsConfig.getMap("switches", "placements"));
        // Only the listed placements are turned off. "drawing" keeps its shipped setting.
        placements.put("Enter", false);
        placements.put("picture", false);
        switches.put("placements", placements);
        AdsConfig.setValue("switches", switches);

        assertFalse(AdManager.isEnabled("picture"));
        assertTrue(AdManager.isEnabled("drawing"));
        final Boolean[] result = new Boolean[1];
        AdManager.show(activity, "Enter", "Enter", "before", new AdManager.ResultCallback() {
            @Override
            public void onResult(boolean success) {
                result[0] = success;
            }
        });
        // The result is read before the looper is idled, so a switched-off placement must report
        // false synchronously inside show.
        assertFalse(result[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Records loader callbacks as strings tagged with the vendor name, so a test can compare the
     * whole sequence. onAdShown is logged as "closed".
     */
    private static final class SplashEvents implements LoadListener {
        private final List<String> events;

        SplashEvents(List<String> events) {
            this.events = events;
        }

        @Override
        public void onAdLoaded(AcbSplashAd ad) {
            events.add("loaded " + ad.getVendorConfig().vendor.name);
        }

        @Override
        public void onAdFailed(ErrorInfo errorInfo) {
            events.add("failed " + errorInfo.errorCode);
        }

        @Override
        public void onAdShown(AcbSplashAd ad) {
            events.add("closed " + ad.getVendorConfig().vendor.name);
        }
    }
}
