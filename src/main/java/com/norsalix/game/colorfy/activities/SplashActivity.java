/*
 * Shows the splash screen with a splash ad, then moves to the home screen once the ad closes and
 * the pictures are initialized. onCreate records whether the launch came from an intent flag or a
 * pending deep link, then asks the ad stack to show the splash. The close callback either opens
 * home directly or waits for the picture-init event. initStarted makes that callback act only
 * once, and onDestroy removes the event observer if one was added.
 */
package com.norsalix.game.colorfy.activities;

import android.os.Bundle;
import android.view.ViewGroup;

import com.art.color.number.coloring.book.cn.R;
import com.talsaria.ads.AdStack;
import com.tormerio.commons.event.EventCenter;
import com.tormerio.commons.event.EventListener;
import com.tormerio.commons.util.Event;
import com.norsalix.game.colorfy.AppContextHolder;
import com.norsalix.game.colorfy.activities.navigation.ActivityLauncher;
import com.norsalix.game.colorfy.activities.navigation.PageTracker;
import com.norsalix.game.colorfy.base.BaseActivity;
import com.norsalix.game.colorfy.model.picture.PictureManager;
import com.norsalix.game.colorfy.stats.EventLogger;
import com.norsalix.game.colorfy.util.ScreenUtils;

public class SplashActivity
    extends BaseActivity
{
    /**
     * True when the launch carried the draw-source extra or a deep link was pending.
     */
    private boolean fromIntent = false;
    /**
     * Guards the close callback so a repeated close neither adds a second observer nor opens home
     * twice.
     */
    private boolean initStarted = false;
    private EventListener initListener;

    void openMain()
    {
        EventLogger.markStep1_4();

        // The home screen follows the splash; a launch from an intent flag or a pending deep link
        // is recorded as its launch source.
        if (fromIntent)
        {
            AppContextHolder.launchSource = "showMainActivity";
        }
        ActivityLauncher.startHome(this);
        // Opens home with no transition animation.
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Back is ignored, so the splash cannot be left before home opens.
     */
    @Override
    public void onBackPressed()
    {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        EventLogger.markStep1_3();

        fromIntent =
                getIntent().getBooleanExtra("show_draw_source_extra", false)
                        || AppContextHolder.hasPendingDeepLink();

        setContentView(R.layout.activity_splash);

        hideSystemUi();

        PageTracker.setCurrentPage(PageTracker.PageType.SPLASH);

        ScreenUtils.markScreenShown();

        ViewGroup splashLayout = (ViewGroup) findViewById(R.id.splash_frame);
        AdStack.showSplash(this, splashLayout, new AdStack.SplashCallback()
        {
            @Override
            public void onSplashClosed()
            {
                if (initStarted)
                {
                    return;
                }
                initStarted = true;
                if (PictureManager.getInstance().isInitialized())
                {
                    openMain();
                }
                else
                {
                    // Wait until the pictures have been loaded before leaving the splash
                    initListener = new EventListener()
                    {
                        @Override
                        public void onReceive(final String name, final Event params)
                        {
                            // Any picture_init_finished event opens home, whatever its parameters.
                            openMain();
                        }
                    };
                    EventCenter.addObserver("picture_init_finished", initListener);
                }

            }
        });
    }

    @Override
    public void onDestroy()
    {
        if (initListener != null)
        {
            // Removing the observer stops a later init event from calling openMain on a finished
            // activity.
            EventCenter.removeObserver("picture_init_finished", initListener);
            initListener = null;
        }
        super.onDestroy();
    }
}
