/*
 * Shows the upgrade prompt and carries out the user's choice. BaseDialog's hooks drive it:
 * readArguments creates the WeakHandler, bindViews picks texts and the face animation from
 * UpgradeManager's forceUpgrade flag and counters, and scheduleShow posts the delayed message
 * whose callback runs the slide-in. The update button either installs a matching apk that was
 * already downloaded or starts a background download with a progress notification. Both buttons
 * record the showing in UpgradeManager, and outside forced mode the dialog then slides out and
 * dismisses itself.
 */
package com.norsalix.game.colorfy.upgrade;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;
import com.art.color.number.coloring.book.cn.R;
import com.talsaria.localization.LocalizedStrings;
import com.talsaria.localization.LocalizedTextView;
import com.talsaria.util.WeakHandler;
import com.tormerio.app.framework.AppContext;
import com.tormerio.app.utils.AppVersion;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.Preferences;
import com.norsalix.game.colorfy.dialog.BaseDialog;
import com.norsalix.game.colorfy.painting.view.CustomButton;
import com.norsalix.game.colorfy.stats.EventLogger;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Upgrade prompt; forceUpgrade on the manager switches between the mandatory layout (no
 * remind-later) and the optional one.
 */
public final class UpgradeDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Starts playing only after the slide-in ends; the raw animation it holds depends on the
     * forced mode.
     */
    LottieAnimationView faceAnimation;
    private CustomButton updateButton;
    ConstraintLayout mainLayout;

    /**
     * Set by the first slideOut call, so repeated clicks during the exit start no second animation
     * chain.
     */
    private boolean closing;
    private WeakHandler delayedHandler;

    private static final int MESSAGE_START_MOVE = 0;

    /**
     * Any message, whatever its what value, starts the slide-in.
     */
    private Handler.Callback callback = new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            slideIn();
            return false;
        }
    };

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void bindViews(View view) {
        mainLayout = view.findViewById(R.id.layout_main);
        LocalizedTextView title = view.findViewById(R.id.tv_title);
        LocalizedTextView tips = view.findViewById(R.id.tv_tips);
        updateButton = view.findViewById(R.id.btn_update);
        final LocalizedTextView remindLater = view.findViewById(R.id.text_remind_later);
        faceAnimation = view.findViewById(R.id.face_anim);

        // Forced mode hides remind-later, so in this non-cancelable dialog only the update button
        // can act.
        if (UpgradeManager.getInstance().forceUpgrade) {
            title.setLocalizedText("100017", "您的应用版本过低");
            title.setTextColor(Color.BLACK);
            updateButton.setLocalizedText("100019", "立即更新");
            remindLater.setVisibility(View.GONE);
            faceAnimation.setAnimation(R.raw.face_crying);
        }else{
            title.setLocalizedText("100020", "新版本来袭");
            UpgradeManager.getInstance();
            tips.setText(UpgradeManager.getUpgradeMessage());

            updateButton.setLocalizedText("100014", "立即体验");

            remindLater.setVisibility(View.VISIBLE);
            UpgradeManager.getInstance();
            // When the dismiss count equals MaxTime exactly, the link reads as a final opt-out.
            // shouldShowUpgradeAlert tests with <=, so that count still allows one showing. For
            // example, with MaxTime 4 and count 4 the opt-out text shows, and clicking raises the
            // count to 5, which blocks further alerts.
            if (UpgradeManager.getDismissedCount() == ConfigReader.getInt(4, new String[]{"Application", "UpgradeAlert", "MaxTime"})) {
                remindLater.setLocalizedText("100016", "不再提示");
            } else {
                remindLater.setLocalizedText("100015", "稍后再说");
            }
            faceAnimation.setAnimation(R.raw.face_smiley);
        }

        updateButton.setOnClickListener(this);
        remindLater.setOnClickListener(this);
    }

    @Override
    public final void readArguments(Bundle args) {
        // The handler is created here because BaseDialog calls readArguments before scheduleShow,
        // which uses it; args themselves are not read.
        delayedHandler = new WeakHandler(callback);
    }

    private void slideIn() {
        AnimatorSet set = new AnimatorSet();
        // Starts one full layout height below its place and transparent. For example, a height of
        // 900 slides from 900 to 0 px while alpha goes from 0 to 1, both over 440 ms.
        ObjectAnimator slideIn = ObjectAnimator.ofFloat(mainLayout, "translationY", mainLayout.getHeight(), 0);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(mainLayout, "alpha", 0f, 1f);
        set.setDuration(440);
        set.playTogether(slideIn, fadeIn);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                faceAnimation.playAnimation();
            }

            @Override
            public final void onAnimationStart(Animator animation) {
                // Made visible only when the animation starts.
                mainLayout.setVisibility(View.VISIBLE);
            }
        });
        set.start();
    }

    private void slideOutAndDismiss() {
        ObjectAnimator slideOutAnimator = ObjectAnimator.ofFloat
                (mainLayout, "translationY",
                        0, -1 * (mainLayout.getY() + mainLayout.getHeight()));
        slideOutAnimator.setDuration(400);
        slideOutAnimator.setInterpolator(new FastOutSlowInInterpolator());
        slideOutAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animation) {
                // Goes through BaseDialog.dismiss, which also notifies any DismissListener.
                UpgradeDialog.this.dismiss();
            }
        });
        slideOutAnimator.start();
    }

    private void slideOut() {
        if (closing) {
            return;
        }
        closing = true;

        // A short 100 px drop before the upward exit; its end starts slideOutAndDismiss.
        ObjectAnimator translationDown = ObjectAnimator.ofFloat(mainLayout, "translationY", 0, 100);
        translationDown.setDuration(280);
        translationDown.setInterpolator(new FastOutSlowInInterpolator());
        translationDown.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animation) {
                slideOutAndDismiss();
            }
        });
        translationDown.start();
    }

    @Override
    public final void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_update){
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("upgrade_click", 1);
                EventLogger.logEventWithCommonParams("app_upgrade", jsonObject);
            } catch (Exception e) {
            }
            //Upgrade
            UpgradeManager.getInstance();
            com.tormerio.commons.upgrade.UpgradeManager upgradeManager = com.tormerio.commons.upgrade.UpgradeManager.getInstance();
            String startTitle = LocalizedStrings.getInstance().getString("100021", "Start Download");
            String downloadingTitle = LocalizedStrings.getInstance().getString("100022", "Downloading");
            String failedTitle = LocalizedStrings.getInstance().getString("100023", "Download Failed");
            // Download URL stored in the library's upgrade preferences; empty when none is stored.
            String apkUrl = Preferences.getInstance(AppContext.getContext(), "framework_app_upgrade")
                    .getString("PREF_KEY_NAME_NEW_APK_URL", "");
            Logger.debug("HSAppUpgradeMonitor", "url = ".concat(String.valueOf(apkUrl)));
            File downloadFolder = AppContext.getContext().getExternalFilesDir("FrameworkDownload");
            if (downloadFolder == null) {
                Logger.error("HSAppUpgradeMonitor", "folderFile is null");
            } else {
                String folderPath = downloadFolder.getPath();
                // Fixed target <external files>/FrameworkDownload/<package name>.apk, so a later
                // click looks for a finished download at the same path.
                File apkFile = new File(folderPath + File.separator + AppContext.getContext().getPackageName() + ".apk");
                // A previously downloaded apk is reused only if it is signed like the installed app
                // and is not older than the current and the configured version
                boolean apkReady = false;
                if (apkFile.exists()) {
                    PackageInfo packageInfo = AppContext.getContext().getPackageManager()
                            .getPackageArchiveInfo(apkFile.getPath(), 1 | PackageManager.GET_SIGNATURES);
                    // A null archive info, for a file that cannot be parsed, yields 0, although
                    // hasInstalledSignature already rejects that case.
                    int apkVersionCode = packageInfo != null ? packageInfo.versionCode : 0;
                    apkReady = hasInstalledSignature(AppContext.getContext(), packageInfo)
                            && apkVersionCode >= AppVersion.getVersionCode()
                            && apkVersionCode >= Preferences.getInstance(AppContext.getContext(), "framework_app_upgrade")
                            .getInt("PREF_KEY_NAME_LAST_UPGRADE_CONFIG_VERSION_CODE", 0);
                }
                if (apkReady) {
                    com.tormerio.commons.upgrade.UpgradeManager.installApk(apkFile);
                } else {
                    Logger.debug("HSAppUpgradeMonitor", "downloadApk");
                    NotificationManager notificationManager = (NotificationManager) AppContext.getContext()
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        // From API 26 a notification needs an existing channel; creating one again
                        // with the same id only updates it.
                        if (Build.VERSION.SDK_INT >= 26) {
                            String channelId = com.tormerio.commons.upgrade.UpgradeManager.notificationChannelId;
                            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                                    channelId, NotificationManager.IMPORTANCE_DEFAULT));
                        }
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(AppContext.getContext(),
                                com.tormerio.commons.upgrade.UpgradeManager.notificationChannelId);
                        builder.setSmallIcon(R.drawable.ic_pixel_launcher);
                        builder.setContentTitle(startTitle).setProgress(100, 0, false);
                        builder.setOnlyAlertOnce(true);
                        // Posts the download notification at 0 of 100 with fixed id 112440;
                        // only-alert-once stops re-posts under that id from alerting again.
                        notificationManager.notify(112440, builder.build());
                    }
                    // The download runs off the main thread with the URL, the target file and the
                    // localized titles.
                    new Thread(new com.tormerio.commons.upgrade.DownloadRunnable(upgradeManager, apkUrl,
                            apkFile, downloadingTitle, failedTitle)).start();
                }
            }
            // Reached even when the download folder is unavailable, so every update click counts
            // as a showing and a dismissal.
            UpgradeManager.recordShown();
            // Forced mode keeps the dialog open with a disabled button; optional mode slides it
            // out.
            if (UpgradeManager.getInstance().forceUpgrade) {
                updateButton.setLocalizedText("100022", "更新中");
                updateButton.setEnabled(false);
            } else {
                slideOut();
            }
        }else if (id == R.id.text_remind_later) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("upgrade_click", 0);
                EventLogger.logEventWithCommonParams("app_upgrade", jsonObject);
            } catch (Exception e) {
            }
            UpgradeManager.getInstance();
            // Remind-later also counts as a showing, which raises the counters that limit later
            // alerts.
            UpgradeManager.recordShown();
            slideOut();
        }
    }

    /**
     * True only when the archive belongs to this package and its signature set equals the
     * installed app's. Comparing HashSets ignores order and duplicates. Any null, empty or
     * not-installed case gives false.
     */
    private static boolean hasInstalledSignature(Context context, PackageInfo archiveInfo) {
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !context.getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            return new HashSet<>(Arrays.asList(installedInfo.signatures))
                    .equals(new HashSet<>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public final int getLayoutId() {
        return R.layout.dialog_appupgrade;
    }

    @Override
    public final void scheduleShow() {
        // Runs the slide-in 50 ms later instead of inside onCreateView, where mainLayout's height,
        // which slideIn reads, is still 0 because the view has not been laid out yet.
        delayedHandler.sendEmptyMessageDelayed(MESSAGE_START_MOVE, 50);
    }
}
