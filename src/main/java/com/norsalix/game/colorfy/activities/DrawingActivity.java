/*
 * Runs the painting screen for one picture, whose id comes from the saved state or the launching
 * intent. onCreate checks the picture, starts its download and waits for its paint model to load.
 * A WeakHandler then runs two steps in order: message 3 builds the PaintingView, and that view's
 * ready callback posts message 4, which wires the pens, the optional first-run guide and the
 * banner, then removes the loading view. When the picture reports TYPE_TEN, the screen ends the
 * round and reopens the picture by id. Back navigation shares one abandon flow, and the lifecycle
 * methods pause, resume and tear down the GL views and the listeners.
 */
package com.norsalix.game.colorfy.activities;

import com.tormerio.commons.event.EventCenter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.art.color.number.coloring.book.cn.R;
import com.talsaria.ads.AdManager;
import com.talsaria.ads.AdStack;
import com.talsaria.ads.BannerAd;
import com.talsaria.ads.NetworkChangeListener;
import com.talsaria.ads.SessionStartListener;
import com.talsaria.logging.RecordLogger;
import com.talsaria.util.ThreadUtils;
import com.talsaria.util.ObservableValue;
import com.talsaria.util.SpUtils;
import com.talsaria.util.ToastView;
import com.talsaria.util.WeakHandler;
import com.talsaria.util.WeakListenerList;
import com.norsalix.game.colorfy.AnimationConfig;
import com.norsalix.game.colorfy.AppContextHolder;
import com.norsalix.game.colorfy.activities.drawing.PenHolderView;
import com.norsalix.game.colorfy.activities.navigation.ActivityLauncher;
import com.norsalix.game.colorfy.activities.navigation.ActivityLauncher.DrawSource;
import com.norsalix.game.colorfy.activities.navigation.PageTracker;
import com.norsalix.game.colorfy.activities.view.PenAnimationView;
import com.norsalix.game.colorfy.helper.DialogUtils;
import com.norsalix.game.colorfy.helper.ExitHelper;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.model.PictureLoader;
import com.norsalix.game.colorfy.model.PictureStats;
import com.norsalix.game.colorfy.model.paint.PaintModel;
import com.norsalix.game.colorfy.model.picture.PictureItem;
import com.norsalix.game.colorfy.model.picture.PictureManager;
import com.norsalix.game.colorfy.painting.CompleteController;
import com.norsalix.game.colorfy.painting.PropsController;
import com.norsalix.game.colorfy.painting.pen.Pen;
import com.norsalix.game.colorfy.painting.pen.BombPen;
import com.norsalix.game.colorfy.painting.pen.HintPen;
import com.norsalix.game.colorfy.painting.prop.PropType;
import com.norsalix.game.colorfy.painting.view.PaintingView;
import com.norsalix.game.colorfy.painting.view.PropView;
import com.norsalix.game.colorfy.painting.view.SecondaryPaintingView;
import com.norsalix.game.colorfy.stats.EventLogger;
import com.norsalix.game.colorfy.stats.RoundLog;
import com.norsalix.game.colorfy.tips.TipsController;
import com.norsalix.game.colorfy.util.ScreenUtils;
import com.norsalix.game.colorfy.view.DrawingGuideView;
import com.norsalix.game.colorfy.view.LoadingView;
import com.selnorex.gl.GlRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements PictureInfo.IndexListener so that onIndexChanged can start the completion flow; the
 * activity registers itself as that listener only in message 4, once the painting view is ready.
 */
public class DrawingActivity extends com.tormerio.app.framework.activity.FrameworkActivity implements PictureInfo.IndexListener {
    /**
     * Sends messages 3 and 4 to messageCallback. It is created only after the picture id passes
     * both checks in onCreate, so it stays null when the activity finishes early.
     */
    WeakHandler taskTimer;
    PictureInfo pictureMeta;
    PaintModel paintingData;
    TipsController tipsController;
    PictureLoader pictureLoader;
    DrawSource drawSource;
    private ImageView backButton;
    PaintingView paintingView;
    private SecondaryPaintingView secondaryPaintingView;
    PenHolderView penHolderView;
    private FrameLayout bombContainer;
    private FrameLayout bannerContainer;
    private FrameLayout completeContainer;
    private FrameLayout rootContainer;
    private CompleteController completeController;
    private LoadingView loadingView;
    private PenAnimationView penAnimationView;
    private BannerAd bannerAd;
    DrawingGuideView guideView;

    private long initTime;
    private long createTime;
    private WeakHandler idleTimer;
    /**
     * Set true when the art pack is handed to the paint model and false when the download fails.
     * The no-network timeout and onBackPressed read it to decide whether to finish at once or run
     * the abandon flow.
     */
    boolean hasChanges = false;
    /**
     * Stays null when the paint model was already loaded in onCreate; onDestroy passes it to
     * removeCallback either way.
     */
    private WeakListenerList.Listener initCallback = null;
    /**
     * Set at the end of message 4. onBackPressed uses it to decide whether the abandon flow goes
     * through the showAdThen dialog.
     */
    private boolean initFinished = false;
    /**
     * True between onResume and onPause, so that message 4 can start rendering itself if the
     * activity was already resumed before setup finished.
     */
    private boolean resumed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Start time in milliseconds; message 4 turns the time from here to the page show into
        // whole seconds for logging.
        createTime = System.currentTimeMillis();
        RoundLog.clearDurations();
        AppContextHolder.lastTag = "DrawingActivity_onCreate";
        ScreenUtils.keepScreenOn(this);
        AdStack.onResume(this);
        AdStack.onPause(this);
        // From API 28 the window may draw into the display cutout on the short edges, so the
        // painting can use the full screen.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        setContentView(R.layout.activity_drawing);
        loadingView = findViewById(R.id.view_loading);
        this.backButton = (ImageView) findViewById(R.id.iv_back);
        this.penHolderView = (PenHolderView) findViewById(R.id.palette_container);
        this.bombContainer = (FrameLayout) findViewById(R.id.bomb_anim_container);
        this.completeContainer = (FrameLayout) findViewById(R.id.frame_complete);
        this.rootContainer = (FrameLayout) findViewById(R.id.root_container);

        if (AnimationConfig.isEnabled()) {
            penAnimationView = (PenAnimationView) findViewById(R.id.pen_anim);
        }

        // A recreated activity reads the id that onSaveInstanceState stored under
        // "save_picture_id"; a fresh launch reads the "PICTURE_ID" intent extra.
        String pictureId = null;
        if (savedInstanceState != null) {
            pictureId = savedInstanceState.getString("save_picture_id");
        } else {
            pictureId = getIntent().getStringExtra("PICTURE_ID");
        }

        // A missing source is replaced with an EMPTY DrawSource, so every later logging and exit
        // call gets a non-null source.
        drawSource = (DrawSource) getIntent().getSerializableExtra("show_draw_source");
        if (drawSource == null) {
            drawSource = new DrawSource(DrawSource.DrawSourceKind.EMPTY, null);
        }

        // There are two early exits: an unknown id logs an exception event, and the default
        // picture logs a record event with the milliseconds since launch. Both finish and return
        // before taskTimer, the listeners and the loader are set up.
        pictureMeta = PictureManager.getInstance().getPicture(pictureId);
        if (pictureMeta == null) {
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put(EventLogger.errorParamKey, "drawing_init_data_get_meta_null_" + pictureId);
            net.vallara.common.analytics.AnalyticsLogger.logEvent(EventLogger.exceptionEventName, paramMap);
            finish();
            return;
        } else if (pictureMeta.getId().equals(PictureManager.getInstance().getDefaultPicture().getId())) {
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put(RecordLogger.RECORD_KEY, "drawing_get_default_meta");
            paramMap.put("launchTime", String.valueOf(System.currentTimeMillis() - AppContextHolder.getLaunchTime()));
            net.vallara.common.analytics.AnalyticsLogger.logEvent(RecordLogger.RECORD_EVENT, paramMap);
            finish();
            return;
        }
        PageTracker.setCurrentPage(PageTracker.PageType.DRAWING);
        taskTimer = new WeakHandler(this.messageCallback);

        // If the model is already loaded, setup starts at once with message 3. Otherwise a
        // listener waits for the model: success posts message 3 and logs the load, and failure
        // logs the error and an exit and then finishes.
        paintingData = pictureMeta.getStatus();
        if (paintingData.isLoaded()) {
            taskTimer.sendEmptyMessage(3);
        } else {
            initCallback = new WeakListenerList.Listener() {
                @Override
                public void onNotify() {
                    if (paintingData.isLoaded()) {
                        taskTimer.sendEmptyMessage(3);
                        EventLogger.onPictureLoaded();
                    } else {
                        EventLogger.enter_error("init data failed");
                        ExitHelper.prepare();
                        ExitHelper.logExit(pictureMeta.getId(), drawSource);
                        finish();
                    }
                }
            };
            paintingData.addCallback(initCallback);
        }

        EventLogger.logPictureClickTopic(pictureMeta.getSource(), drawSource);

        ScreenUtils.applyFullscreen(DrawingActivity.this);

        loadingView.setOnBackClickListener(new LoadingView.OnBackClickListener() {
            @Override
            public void onBackClick() {
                EventLogger.logWaitExit(hasChanges);
                if (pictureLoader != null) {
                    pictureLoader.cancel();
                }
                DrawingActivity.this.finish();
            }
        });

        EventLogger.logPictureEnter(pictureMeta, drawSource);
        // onLoaded passes the downloaded pack path to the paint model and marks hasChanges;
        // download time is logged only when the pack was actually downloaded. onLoadFailed clears
        // hasChanges and logs the missing network.
        pictureLoader = new PictureLoader(pictureMeta.getId(), new PictureLoader.PictureLoadListener() {
            @Override
            public void onLoaded(String pictureId, boolean downloaded) {
                if (downloaded) {
                    EventLogger.logPictureDownloadTime();
                }
                paintingData.loadArtPack(PictureLoader.getPackPath(pictureId));
                EventLogger.markPictureLoadStart();
                hasChanges = true;
                EventLogger.markStep4_0();
                System.currentTimeMillis();
            }

            @Override
            public void onLoadFailed(String pictureId) {
                hasChanges = false;
                EventLogger.logNoNetwork(pictureId);
            }
        });
        EventLogger.markPictureDownloadStart();
        pictureLoader.start();
        initTime = System.currentTimeMillis();

        // The config value is in seconds and defaults to 2, so it is multiplied by 1000 for
        // postDelayed; with the default, the check runs after 2000 ms.
        int noNetAlertTime = com.tormerio.commons.config.ConfigReader.getInt(2,
                new String[]{"Application", "raw_picture_download_config", "no_internet_alert_delay_time"}) * 1000;

        // After the delay, the screen gives up only if no pack has been loaded and the network is
        // down; it logs an exit and finishes. A pack that loads in time, or a live network, leaves
        // the screen waiting.
        Handler timeoutHandler = new Handler();
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!hasChanges && !ScreenUtils.isNetworkAvailable(getApplicationContext())) {
                    ExitHelper.prepare();
                    ExitHelper.logExit(pictureMeta.getId(), drawSource);
                    DrawingActivity.this.finish();
                }
            }
        }, noNetAlertTime);


        // The show is recorded before the interstitial check, so this visit already counts toward
        // the total that shouldShowInterstitial reads.
        PictureStats.getInstance().recordShow(pictureMeta);
        if (shouldShowInterstitial()) {
            AdStack.showInterstitial(this, getSupportFragmentManager(), "Enter", "before", null);
        }
    }

    /**
     * Called only from message 4, either directly or after the first-run guide is dismissed, so no
     * banner loads while the guide is showing. The container is looked up even when ads are off
     * for "drawing"; in that case the method returns before creating an ad.
     */
    final void initBanner() {
        bannerContainer = (FrameLayout) findViewById(R.id.show_banner);
        if (!AdManager.isEnabled("drawing")) {
            return;
        }
        bannerAd = new BannerAd("banner", bannerContainer, (byte) 0);
        // On success the container is shown and the ad view is moved into it. On failure,
        // fullscreen is applied again only in debug builds.
        bannerAd.callback = new BannerAd.LoadCallback() {
            @Override
            public void onFinished(boolean success) {
                if (success) {
                    bannerContainer.setVisibility(View.VISIBLE);
                    // Move the loaded ad view into the banner container
                    if (bannerAd.container != null && bannerAd.adView.isLoaded()) {
                        if (bannerAd.adView != null) {
                            // An Android view can have only one parent, so the ad view is removed
                            // from any earlier parent before addView; without this, addView would
                            // throw.
                            ViewGroup parent = (ViewGroup) bannerAd.adView.getParent();
                            if (parent != null) {
                                parent.removeAllViews();
                            }
                        }
                        bannerAd.container.removeAllViews();
                        // Both -1 values are MATCH_PARENT, so the ad fills the banner container.
                        bannerAd.container.addView(bannerAd.adView, -1, -1);
                    }
                } else {
                    if (com.tormerio.commons.utils.Logger.isDebugging()) {
                        ScreenUtils.applyFullscreen(DrawingActivity.this);
                    }
                }
            }
        };
        // Both listeners are created lazily. The session listener is registered on every call, but
        // the network listener is registered only when it is first created.
        if (bannerAd.sessionListener == null) {
            bannerAd.sessionListener = new SessionStartListener(bannerAd);
        }
        EventCenter.addObserver("hs.app.session.SESSION_START", bannerAd.sessionListener);
        if (bannerAd.networkListener == null) {
            bannerAd.networkListener = new NetworkChangeListener(bannerAd);
            EventCenter.addObserver("cg_network_changed", bannerAd.networkListener);
        }
        bannerAd.load();
    }

    /**
     * Runs setup in two steps posted through taskTimer. Case 4 ends by falling into default, which
     * only breaks, and every message is reported as handled.
     */
    Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    // The back button is wired only once the model has loaded. It shows the
                    // showAdThen dialog and then runs the same abandon flow as onBackPressed: it
                    // ends the round, releases the view, and finishes either after an optional
                    // interstitial or at once.
                    DrawingActivity.this.backButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showAdThen(new Runnable() {
                                @Override
                                public void run() {
                                    RoundLog.finishRound(System.currentTimeMillis());
                                    if (paintingView != null) {
                                        paintingView.release();
                                    }
                                    PageTracker.setCurrentPage(PageTracker.PageType.UN_KNOW);
                                    if (shouldShowInterstitial()) {
                                        AdStack.showInterstitial(DrawingActivity.this,
                                                getSupportFragmentManager(),
                                                "homepage",
                                                "exit",
                                                new AdManager.ResultCallback() {
                                                    @Override
                                                    public void onResult(boolean success) {
                                                        EventLogger.logPictureAbandon(true, pictureMeta, paintingData, drawSource);
                                                        DrawingActivity.this.finish();
                                                    }
                                                });
                                    } else {
                                        EventLogger.logPictureAbandon(true, pictureMeta, paintingData, drawSource);
                                        DrawingActivity.this.finish();
                                    }

                                }
                            });
                        }
                    });
                    tipsController = new TipsController((ToastView) findViewById(R.id.drawing_tips_text));
                    // The painting view is added over the whole root container, and its ready
                    // callback posts message 4 to continue setup.
                    paintingView = new PaintingView(DrawingActivity.this);
                    paintingView.setID(pictureMeta.getId());
                    paintingView.setListener(new PaintingView.Listener() {
                        @Override
                        public void onPaintingReady() {
                            taskTimer.sendEmptyMessage(4);
                        }
                    });
                    rootContainer.addView(paintingView, new FrameLayout.LayoutParams(-1, -1));
                    EventLogger.logPicturePrepared(pictureMeta,drawSource);
                    // Enter time is logged only when this picture's show count is exactly 1, which
                    // is the first visit recorded in onCreate.
                    if (PictureStats.getInstance().getShowCountFor(pictureMeta) == 1) {
                        EventLogger.logPictureEnterTime();
                    }
                    break;
                case 4:
                    // From here on, index changes on the picture reach onIndexChanged.
                    DrawingActivity.this.pictureMeta.setListenerWithContext(DrawingActivity.this, DrawingActivity.this);
                    // Each painting view gets its own observable pen. The secondary view is wired
                    // only if it exists, but both observables go into the list that penHolderView
                    // later drives.
                    ObservableValue<Pen> paintingPenObserver = new ObservableValue<>();
                    paintingView.setPenPiper(paintingPenObserver);
                    ObservableValue<Pen> secondPenObserver = new ObservableValue<>();
                    if (secondaryPaintingView != null) {
                        secondaryPaintingView.setPenPiper(secondPenObserver);
                    }

                    List<ObservableValue<Pen>> penOvservers = new ArrayList<>();
                    penOvservers.add(paintingPenObserver);
                    penOvservers.add(secondPenObserver);



                    // The guide is shown only on first launch, when the "new_ues_guide_show" flag
                    // is not yet stored, and when remote config "New_user_guide" is true; that
                    // config defaults to false.
                    boolean isFirstLaunch = ScreenUtils.isFirstLaunch() && !SpUtils.getBoolean("new_ues_guide_show");
                    boolean isShowGuideView = isFirstLaunch
                            && com.tormerio.commons.config.ConfigReader.getBoolean(false, new String[]{"Application", "New_user_guide"});
                    if (isShowGuideView) {
                        final ObservableValue<Pen> guideObservableValue = new ObservableValue<>();
                        final ViewGroup group = (ViewGroup) findViewById(R.id.main_layout);
                        // The guide is laid over main_layout and lined up with the pen holder by
                        // its y position and height. It receives its own pen observable, which is
                        // added to the pen list below.
                        guideView = DrawingGuideView.create(DrawingActivity.this,
                                group,
                                (int) penHolderView.getY(),
                                penHolderView.getHeight(),
                                new DrawingGuideView.GuideListener() {

                                    @Override
                                    public void onReset() {
                                        paintingView.reset();
                                    }

                                    // Dismissing the guide removes its view, recycles its bitmap
                                    // and drops its references. It also stops pen updates to the
                                    // guide, resets touch, and clears the prop overrides so
                                    // restoreState can decide the panel's visibility. The banner
                                    // loads only after all this.
                                    @Override
                                    public void onHandClick() {
                                        if (guideView != null) {
                                            group.removeView(guideView);
                                            if (guideView.canvasBitmap != null) {
                                                guideView.canvasBitmap.recycle();
                                                guideView.canvasBitmap = null;
                                            }
                                            if (guideView.guideListener != null) {
                                                guideView.guideListener = null;
                                            }
                                            if (guideView.paintingLoader != null) {
                                                guideView.paintingLoader = null;
                                            }
                                            guideView = null;
                                        }
                                        penHolderView.penListeners.remove(guideObservableValue);
                                        ScreenUtils.applyFullscreen(DrawingActivity.this);
                                        paintingView.touchController.resetTouch();

                                        // 重置道具状态
                                        PropsController propsController = paintingView.propsController;
                                        propsController.propsEnabled = null;
                                        propsController.propsVisible = null;
                                        propsController.restoreState();
                                        paintingView.propsPanel.setVisibility(
                                                paintingView.propsController.shouldShowPanel() ? View.VISIBLE : View.INVISIBLE);

                                        initBanner();
                                    }
                                },
                                guideObservableValue);
                        // The flag is stored as soon as the guide is shown, so the guide never
                        // appears again, even if it is not finished.
                        SpUtils.putBoolean("new_ues_guide_show", true);
                        // While the guide is up, props are forced to disabled and hidden;
                        // onHandClick later clears both overrides back to null.
                        PropsController propsController = paintingView.propsController;
                        propsController.propsEnabled = Boolean.FALSE;
                        propsController.propsVisible = Boolean.FALSE;
                        propsController.applyState();
                        paintingView.propsPanel.setVisibility(View.INVISIBLE);
                        penOvservers.add(guideObservableValue);
                    } else {
                        ScreenUtils.applyFullscreen(DrawingActivity.this);
                        initBanner();
                    }

                    // These fields must be set before init(), which works from them.
                    penHolderView.penData = paintingData;
                    penHolderView.penListeners = penOvservers;
                    penHolderView.penAnimation = penAnimationView;
                    penHolderView.tipsController = tipsController;
                    penHolderView.init();
                    penHolderView.setPropsVisibility(true);
                    // The first three logged values come, in order, from the color region count,
                    // getPictureArea and getCompletedArea. Duration is whole seconds, truncated,
                    // so 2750 ms logs as 2.
                    final int filledSize = paintingData.getColorRegions().size();
                    final int correctRegionsSize = paintingData.getPictureArea();
                    final int totalRegionsSize = paintingData.getCompletedArea();
                    final int duration = (int) (System.currentTimeMillis() - createTime)/1000;

                    EventLogger.logPicturePageShow(pictureMeta,drawSource, filledSize, correctRegionsSize, totalRegionsSize, duration);
                    EventLogger.markStep6_0();

                    // If onResume ran before setup finished, rendering starts now; otherwise the
                    // next onResume starts it.
                    if (resumed) {
                        resumeRendering();
                    }
                    if (paintingView != null) {
                        paintingView.setInitFinished(true);
                    }
                    loadingView.setVisibility(View.GONE);
                    // The loading view is hidden and also removed from its parent, so it stays out
                    // of the hierarchy.
                    ViewParent parent = loadingView.getParent();
                    if (parent != null && parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(loadingView);
                    }
                    EventLogger.logPicturePageShowBasic(pictureMeta, drawSource);

                    completeController = new CompleteController(DrawingActivity.this, completeContainer, new CompleteController.Listener() {
                    });
                    // Set last, after the loading view is gone, so back presses before this point
                    // skip the ad dialog.
                    initFinished = true;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Runs the runnable only after DialogUtils.showThen reports that it is done.
     */
    private void showAdThen(final Runnable runnable) {
        DialogUtils.showThen(getSupportFragmentManager(), new DialogUtils.Callback() {
            @Override
            public void onDone() {
                runnable.run();
            }
        });
    }

    /**
     * Starts a watchdog: it clears GlRenderer.frameDrawn, cancels any earlier check, and after
     * 5000 ms records "OpenGLViewBlack" if no frame was drawn. Only then does it resume the
     * painting view. Without a painting view, it only sets the tag.
     */
    private void resumeRendering() {
        AppContextHolder.lastTag = "DrawingActivity_onResume";
        if (paintingView != null) {
            if (idleTimer == null) {
                idleTimer = new WeakHandler();
            }
            GlRenderer.frameDrawn = false;
            idleTimer.cancelAll();
            // Report a black GL view if no frame was drawn within 5 seconds
            idleTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!GlRenderer.frameDrawn) {
                        RecordLogger.log("OpenGLViewBlack");

                    }
                }
            }, 5000L);
            paintingView.resume();
        }
    }

    @Override
    public void onIndexChanged(int type) {
        // Only TYPE_TEN (the picture finished) triggers the picture-complete flow. Tips and prop
        // animations are stopped and touch is reset before the transition.
        if (type == PictureInfo.TypeIds.TYPE_TEN) {
            RoundLog.finishRound(System.currentTimeMillis());
            tipsController.hideTimer.cancelAll();
            tipsController.showing = false;
            PropsController propsController = paintingView.propsController;
            if (propsController != null && propsController.isActive()) {
                if (propsController.propsView != null) {
                    propsController.stopAnimation();
                    propsController.propsView.setVisibility(View.INVISIBLE);
                    propsController.propsView.setAdPrepareListener(null);
                    propsController.handler.removeMessages(2);
                }
            }
            paintingView.touchController.resetTouch();
            ScreenUtils.applyFullscreen(DrawingActivity.this);

            // The base delay is 350 ms, plus one pen animation length for each pen animation
            // instance. For example, a 300 ms animation with 2 instances gives 350 + 600 = 950 ms
            // before the picture is reopened.
            int delayTime = 350;
            if(penAnimationView != null) {
                delayTime += (int) (penAnimationView.getAnimDuration()
                        * PenAnimationView.instanceCount);
            }
            ThreadUtils.postDelayed(delayTime, new Runnable() {
                @Override
                public void run() {
                    EventLogger.logPictureComplete(pictureMeta, paintingData, drawSource);
                    // The picture is reopened by id with no transition animation, and this
                    // activity then finishes.
                    ActivityLauncher.openPictureById(DrawingActivity.this, pictureMeta.getId(), drawSource);
                    DrawingActivity.this.overridePendingTransition(0, 0);
                    DrawingActivity.this.finish();
                }
            });
        }
    }

    /**
     * The download is always cancelled. Without a loaded pack, the activity just finishes without
     * logging an abandon. With one, it runs the abandon flow, directly if setup has not finished
     * and after the showAdThen dialog otherwise.
     */
    @Override
    public void onBackPressed() {
        EventLogger.logWaitExit(this.hasChanges);
        if (pictureLoader != null) {
            pictureLoader.cancel();
        }
        if (this.hasChanges) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    RoundLog.finishRound(System.currentTimeMillis());
                    if (paintingView != null) {
                        paintingView.release();
                    }
                    PageTracker.setCurrentPage(PageTracker.PageType.UN_KNOW);
                    if (shouldShowInterstitial()) {
                        AdStack.showInterstitial(DrawingActivity.this,
                                DrawingActivity.this.getSupportFragmentManager(),
                                "homepage",
                                "exit",
                                new AdManager.ResultCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        EventLogger.logPictureAbandon(true, pictureMeta, paintingData, drawSource);
                                        DrawingActivity.this.finish();
                                    }
                                });
                    } else {
                        EventLogger.logPictureAbandon(true, pictureMeta, paintingData, drawSource);
                        DrawingActivity.this.finish();
                    }
                }
            };
            if (initFinished) {
                showAdThen(runnable);
            } else {
                runnable.run();
            }
            return;
        }
        finish();
    }

    @Override
    public void onDestroy() {
        // All teardown runs inside a try, so an exception is logged with its message and
        // super.onDestroy still runs.
        try {
            AppContextHolder.lastTag = "DrawingActivity_onDestroy";
            if (this.pictureLoader != null) {
                this.pictureLoader.cancel();
            }
            // Removes the load listener and drops the model, so a load that finishes late cannot
            // post message 3.
            if (this.paintingData != null) {
                this.paintingData.removeCallback(this.initCallback);
                this.paintingData = null;
            }
            if (bannerAd != null) {
                bannerAd.destroy();
            }

            // Stops the secondary view's frame scheduler and clears its pending handler work
            // before releasing the renderer.
            if (secondaryPaintingView != null) {
                secondaryPaintingView.callback = null;
                if (secondaryPaintingView.scheduler != null) {
                    secondaryPaintingView.scheduler.running = false;
                    secondaryPaintingView.scheduler.looping = false;
                    secondaryPaintingView.scheduler.currentFrame = -1;
                    secondaryPaintingView.scheduler.handler.removeCallbacksAndMessages(null);
                }
                if (secondaryPaintingView.renderer != null) {
                    secondaryPaintingView.renderer.release();
                    secondaryPaintingView.renderer = null;
                }
            }
            // Clears pending setup messages and the black-frame watchdog, and detaches the
            // painting view's listener, so none of them run after destroy.
            if (this.taskTimer != null) {
                this.taskTimer.cancelAll();
            }
            if (this.idleTimer != null) {
                this.idleTimer.cancelAll();
            }
            if (this.paintingView != null) {
                this.paintingView.setListener(null);
            }
            // Marks any running load task as cancelled, then drops the controller's references to
            // the activity and its views.
            if (completeController != null) {
                if (completeController.loadTask != null) {
                    completeController.loadTask.cancelled = true;
                    completeController.loadTask = null;
                }
                completeController.activity = null;
                completeController.container = null;
                completeController.listener = null;
                completeController.completeView = null;
                completeController.pictureView = null;
                completeController.shareView = null;
                completeController.saveView = null;
                completeController.closeView = null;
            }
            // Removes the pen holder's selection listener from the paint model.
            if (penHolderView != null) {
                if (penHolderView.penData != null) {
                    penHolderView.penData.removeListener(penHolderView.selectListener);
                }
                if (penHolderView.bombView != null) {
                    PropView propView = penHolderView.bombView;
                    // Unregisters the prop observers from the notification hub. The third depends
                    // on whether the prop pen is a hint or a bomb.
                    EventCenter.removeObserver(propView.bombStore.bombObserver);
                    EventCenter.removeObserver(propView.hintStore.hintObserver);
                    EventCenter.removeObserver(propView.propType == PropType.HINT
                            ? ((HintPen) propView.pen).store.hintObserver
                            : ((BombPen) propView.pen).store.bombObserver);
                }
            }
            // Cancels the tips timer and animator and drops the toast view.
            if (tipsController != null) {
                if (tipsController.hideTimer != null) {
                    tipsController.hideTimer.cancelAll();
                    tipsController.hideTimer = null;
                }
                tipsController.toastView = null;
                if (tipsController.tipAnimator != null) {
                    tipsController.tipAnimator.cancel();
                    tipsController.tipAnimator = null;
                }
            }
            if (paintingView != null) {
                paintingView.release();
            }
        }catch (Exception e) {
            RecordLogger.log("activity_destroy_" + e.getMessage());
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Cleared first, so that message 4 does not start rendering while the activity is paused.
        resumed = false;
        // Pairs with addDuration(-now) in onResume, so the two values for one foreground stretch
        // add up to its length; for example, -1000 and +4000 give 3000 ms.
        RoundLog.addDuration(System.currentTimeMillis());
        super.onPause();
        AppContextHolder.lastTag = "DrawingActivity_onPause";
        if (paintingView != null) {
            // Pauses the GL and preview views, prop animations, touch handling and the props panel
            // animation. Each is guarded, because the painting view exists only after message 3.
            if (paintingView.glView != null) {
                paintingView.glView.onPause();
            }
            if (paintingView.propsController != null) {
                paintingView.propsController.stopAnimation();
            }
            paintingView.touchController.pause();
            if (paintingView.previewView != null) {
                paintingView.previewView.onPause();
            }
            if (paintingView.propsPanel != null) {
                paintingView.propsPanel.clearAnimation();
            }
        }
    }

    @Override
    public void onResume() {
        resumed = true;
        // The negative current time is the start half of the pair that onPause completes.
        RoundLog.addDuration(-System.currentTimeMillis());
        super.onResume();
        if (paintingView != null) {
            paintingView.resume();
        }
        resumeRendering();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the id under the key that onCreate reads when the activity is recreated.
        outState.putString("save_picture_id", this.pictureMeta.getId());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        AppContextHolder.lastTag = "DrawingActivity_onStop";
        if (penHolderView != null) {
            // Drops any pending message 1 on the prop view while the screen is not visible.
            if (penHolderView.bombView != null) {
                penHolderView.bombView.delayedMessenger.removeMessages(1);
            }
        }

        ScreenUtils.applyFullscreen(DrawingActivity.this);

        // A picture still in the PAINTING state is marked finished whenever the screen stops.
        if (pictureMeta != null && pictureMeta.getState() == PictureItem.PaintStatus.PAINTING) {
            pictureMeta.setFinished(true);
        }
    }

    /**
     * True once the recorded total of shows is at least 2. For example, a total of 1 gives no ad,
     * and a total of 2 allows one on entry and on exit.
     */
    static boolean shouldShowInterstitial() {
        return PictureStats.getInstance().getShowTotal() >= 2;
    }
}
