/*
 * Runs the home screen: a two-tab pager (gallery and My Art) with custom tab views, plus lifecycle
 * hooks for analytics, consent and promo dialogs. ActiveCounter is resumed only while the My Art
 * page is showing and paused when leaving it by swipe or back press. onNewIntent handles
 * "colorfun" deep links whose bonus_code parameter carries Base64-encoded picture codes. It
 * unlocks pictures not yet shared and credits them when the dialog closes. leavingApp is set by
 * back presses and reset in onStart, and onStop reports it. resumeTime and pauseTime, in whole
 * seconds, time each visit.
 */
package com.norsalix.game.colorfy.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.art.color.number.coloring.book.cn.R;
import com.talsaria.ads.AdStack;
import com.talsaria.autopilot.EventTracker;
import com.talsaria.localization.LocalizedStrings;
import com.tormerio.app.framework.ConsentManager;
import com.tormerio.commons.util.Event;
import com.tormerio.commons.event.EventCenter;
import com.tormerio.commons.event.EventListener;
import com.norsalix.game.colorfy.AppContextHolder;
import com.norsalix.game.colorfy.activities.main.MainPagerAdapter;
import com.norsalix.game.colorfy.activities.main.MainViewPager;
import com.norsalix.game.colorfy.base.BaseActivity;
import com.norsalix.game.colorfy.dialog.PromoDialog;
import com.norsalix.game.colorfy.dialog.loginover.AlreadyClaimedDialog;
import com.norsalix.game.colorfy.dialog.loginover.RewardClaimDialog;
import com.norsalix.game.colorfy.feedback.FeedbackManager;
import com.norsalix.game.colorfy.model.ActiveCounter;
import com.norsalix.game.colorfy.model.AppConfig;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.model.picture.PictureManager;
import com.norsalix.game.colorfy.stats.EventLogger;
import com.norsalix.game.colorfy.dialog.BaseDialog;
import com.norsalix.game.colorfy.util.ScreenUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends BaseActivity {
    private MainViewPager viewPager;
    private ImageView redDotView;

    /**
     * Must match the lengths of tabIconResources and titles in onCreate, which are indexed by the
     * same loop.
     */
    private final int tabCount = 2;

    private long resumeTime;
    private long pauseTime;

    /**
     * Reports to onStop whether the screen is being left by a back press. It is cleared on every
     * start.
     */
    private boolean leavingApp;

    @Override
    public void onBackPressed() {
        leavingApp = true;

        EventLogger.onBackClicked();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Popping a fragment consumes the back press, so the counter pause and the activity finish
        // below happen only when the back stack is empty.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            return;
        }

        ScreenUtils.refreshScreenMetrics();

        // Leaving from the My Art tab must pause the counter that onPageSelected resumed.
        if (viewPager.getCurrentItem() == MainPagerAdapter.MainTab.MYART.index) {
            ActiveCounter.getInstance().pause();
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventLogger.markStep2_0();

        AppContextHolder.currentScreen = "MainActivity_onCreate";
        ScreenUtils.clearCache();
        AdStack.onResume(this);

        setContentView(R.layout.main_activity);

        viewPager = (MainViewPager) findViewById(R.id.main_view_pager);
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                ScreenUtils.refreshScreenMetrics();
                // Swiping or tapping to My Art resumes ActiveCounter, and any other page pauses
                // it. The two calls stay paired with the pause in onBackPressed.
                if (position == MainPagerAdapter.MainTab.MYART.index) {
                    ActiveCounter.getInstance().resume();
                } else {
                    ActiveCounter.getInstance().pause();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        final int[] tabIconResources = new int[]{R.drawable.library, R.drawable.characters};

        ScreenUtils.refreshScreenMetrics();

        final String[] titles = new String[tabCount];
        titles[0] = LocalizedStrings.getInstance().getString("100101", "Gallery");
        titles[1] = LocalizedStrings.getInstance().getString("100100", "My Art");

        TabLayout tabLayout = (TabLayout) findViewById(R.id.main_tab_layout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                ScreenUtils.refreshScreenMetrics();

                // when my art tab is clicked
                if (tab.getPosition() == titles.length - 1) {
                    EventLogger.onMyArtClicked();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // This must run before the loop, because setupWithViewPager creates the tabs that getTabAt
        // then returns.
        tabLayout.setupWithViewPager(viewPager);

        for (int i = 0; i < tabCount; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);

            View tabView = View.inflate(this, R.layout.item_tab, null);
            ImageView tabIcon = (ImageView) tabView.findViewById(R.id.tab_icon);

            if (ScreenUtils.isTablet()) {
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)tabIcon.getLayoutParams();
                // On tablets the icon width scales with the screen. For example, a width of 1280
                // px gives 1280 × 0.15625 = 200 px.
                lp.width = (int) (ScreenUtils.getScreenWidth() * 0.15625f);
            }

            ((TextView) tabView.findViewById(R.id.tab_text)).setText(titles[i]);
            tabIcon.setImageResource(tabIconResources[i]);

            // The custom view replaces the tab's default title and icon, so the localized title
            // and drawable are set on it first.
            tab.setCustomView(tabView);

            if (i == tabCount - 1) {
                ScreenUtils.refreshScreenMetrics();
            }
        }

        ScreenUtils.refreshScreenMetrics();

        // A pending consent shows the prompt at once. Otherwise the listener waits for a later
        // change back to TO_BE_CONFIRMED.
        if (ConsentManager.getConsentState() == ConsentManager.ConsentState.TO_BE_CONFIRMED) {
            showPrivacyPolicy();
        } else {
            ConsentManager.addConsentStateListener(consentStateListener);
        }

        ScreenUtils.clearCache();

        afterCreate();

        com.norsalix.game.colorfy.upgrade.UpgradeManager.getInstance().setUpgradeListener(this);
        com.norsalix.game.colorfy.upgrade.UpgradeManager.checkUpgrade();
        com.norsalix.game.colorfy.upgrade.UpgradeManager.logVersionChange();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both listeners are detached here so that later events do not reach a destroyed activity.
        EventCenter.removeObserver("my_art_red_dot_changed", myArtRedDotListener);

        ConsentManager.removeConsentStateListener(consentStateListener);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stays empty unless the link is parsed, and an empty list leads to the "failed" branch.
        List<String> usableBonusCodes = new ArrayList<>();

        try {
            Uri uri = intent.getData();
            if (uri == null) {
                return;
            }

            String scheme = uri.getScheme();
            if (scheme != null && scheme.equals("colorfun")) {
                EventLogger.logFbFansStart();

                String codeBase64 = uri.getQueryParameter("bonus_code");
                // Any exception in this block, such as a missing parameter or bad Base64, is
                // caught below. It logs "exception" and ends the method with no dialog shown.
                codeBase64 = new String(Base64.decode(codeBase64, Base64.DEFAULT));
                codeBase64 = codeBase64.replace("[", "");
                codeBase64 = codeBase64.replace("]", "");

                // For example, decoded text "[a,b]" loses its brackets to become "a,b" and splits
                // into ["a", "b"].
                String[] codes = codeBase64.split(",");

                usableBonusCodes = new ArrayList<>(Arrays.asList(codes));
            }
        } catch (Exception e) {
            EventLogger.logFbPicPopUpShow("exception");
            return;
        }

        if (usableBonusCodes.size() > 0) {
            List<PictureInfo> pictureInfos = PictureManager.getInstance().getPictures(usableBonusCodes);
            final List<PictureInfo> unlocked = new ArrayList<>();

            for (int i = 0; i < pictureInfos.size(); i++) {
                // Only pictures not marked shared count as newly unlocked. If all are already
                // shared, the "owned" dialog is shown instead.
                if (!pictureInfos.get(i).isShared()) {
                    unlocked.add(pictureInfos.get(i));
                }
            }

            BaseDialog dialog;
            String status;
            if (unlocked.size() > 0) {
                dialog = RewardClaimDialog.create(getSupportFragmentManager(), unlocked);
                status = "success";
            } else {
                dialog = new AlreadyClaimedDialog();
                status = "owned";
                dialog.show(getSupportFragmentManager(), "");
            }

            EventLogger.logFbPicPopUpShow(status);

            // Crediting happens only when the dialog is dismissed. flush runs first, then the
            // bonus count grows by the number unlocked. For example, 3 plus 2 unlocked makes 5,
            // and then the pictures are added with the Facebook bonus source.
            dialog.setDismissListener(new BaseDialog.DismissListener() {
                @Override
                public void onDismiss() {
                    AppConfig.Instance.flush();
                    AppConfig.Instance.setBonusCount(unlocked.size() + AppConfig.Instance.getBonusCount());
                    PictureManager.getInstance().addPictures(unlocked, PictureInfo.UnlockSource.BONUS_FACEBOOK);
                }
            });
        } else {
            EventLogger.logFbPicPopUpShow("failed");
        }
    }

    @Override
    public void onPause() {
        // Times are whole seconds from integer division. A resume at 1000 s and a pause at 1042 s
        // log 42 as choose_picture_time.
        pauseTime = System.currentTimeMillis() / 1000;

        int actualDuration = (int) (pauseTime - resumeTime);
        EventTracker.logValue("choose_picture_time", actualDuration);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventLogger.markStep2_1();

        AppContextHolder.currentScreen = "MainActivity_onResume";
        // Set on every resume, so each pause measures only the latest visible stretch.
        resumeTime = System.currentTimeMillis() / 1000;
        ScreenUtils.refreshScreenMetrics();

        // The promo check runs on every resume, not only on the first one.
        if (PromoDialog.shouldShow()) {
            new PromoDialog().show(getSupportFragmentManager(), "");
        }

        EventLogger.logDailyLogin();
        FeedbackManager.getInstance().isFeedbackEnabled();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Clearing here means onStop reports true only if back was pressed after this start.
        leavingApp = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // leavingApp tells the event apart: back pressed versus the screen being hidden some other
        // way.
        EventLogger.logHomeShown(leavingApp);
    }

    private ConsentManager.ConsentStateListener consentStateListener = new ConsentManager.ConsentStateListener() {
        @Override
        public void onConsentStateChanged(ConsentManager.ConsentState oldConsentState, ConsentManager.ConsentState newConsentState) {
            // Only the change to TO_BE_CONFIRMED triggers the prompt, and other transitions are
            // ignored.
            if (newConsentState == ConsentManager.ConsentState.TO_BE_CONFIRMED) {
                showPrivacyPolicy();
            }
        }
    };

    private void showPrivacyPolicy() {
        ConsentManager.showConsentAlert(MainActivity.this, ConsentManager.AlertStyle.AGREE_STYLE, "http://cdn.example/privacy.html");
    }

    private EventListener myArtRedDotListener = new EventListener() {
        @Override
        public void onReceive(String eventName, Event data) {
            // Shows the red dot drawable while ActiveCounter reports one and otherwise clears the
            // background to transparent.
            if (ActiveCounter.getInstance().hasRedDot()) {
                redDotView.setBackgroundResource(R.drawable.red_point);
            } else {
                redDotView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    };
}
