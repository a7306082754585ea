/*
 * Replays how a finished picture was painted and, once the replay ends, offers save, share,
 * replay, feedback and continue actions. onCreate looks up the picture by the id in the launching
 * intent. When its paint data is loaded, or later through a loader callback, showContent inflates
 * the layout, binds the views, sets up the record view and wires one click listener shared by the
 * buttons. The record view's completion callback reveals the action row that hideActions hid, and
 * replay hides it again. Leaving goes through exitRecord, which may show an interstitial ad before
 * leave finishes the screen.
 */
package com.norsalix.game.colorfy.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.art.color.number.coloring.book.cn.R;
import com.talsaria.ads.AdManager;
import com.talsaria.ads.AdStack;
import com.talsaria.autopilot.EventTracker;
import com.talsaria.logging.RecordLogger;
import com.talsaria.localization.LocalizedStrings;
import com.talsaria.ui.ViewClickListener;
import com.talsaria.util.FileUriHelper;
import com.talsaria.util.ToastView;
import com.talsaria.util.WeakListenerList;
import com.tormerio.commons.config.ConfigReader;
import com.norsalix.game.colorfy.activities.level.LevelCompleteActivity;
import com.norsalix.game.colorfy.activities.navigation.ActivityLauncher;
import com.norsalix.game.colorfy.activities.navigation.PageTracker;
import com.norsalix.game.colorfy.base.BaseActivity;
import com.norsalix.game.colorfy.dialog.LoadingDialog;
import com.norsalix.game.colorfy.feedback.FeedbackManager;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.model.PictureStats;
import com.norsalix.game.colorfy.model.level.UserLevel;
import com.norsalix.game.colorfy.model.picture.PictureManager;
import com.norsalix.game.colorfy.model.paint.PaintModel;
import com.norsalix.game.colorfy.painting.view.RecordView;
import com.norsalix.game.colorfy.share.PictureFileHelper;
import com.norsalix.game.colorfy.share.ShareResultListener;
import com.norsalix.game.colorfy.stats.EventLogger;
import com.norsalix.game.colorfy.stats.TopicTracker;
import com.norsalix.game.colorfy.util.ScreenUtils;

import net.vallara.common.analytics.AnalyticsLogger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class RecordActivity
        extends BaseActivity
{
    private static final String TAG = "d";
    /**
     * True between onResume and onPause, so showContent can resume the renderer if loading
     * finishes while the screen is already in front.
     */
    private boolean isResumed;
    private RecordView recordView;
    /**
     * Load status of the picture's paint data; it holds loadListener until onDestroy removes it.
     */
    private PaintModel loader;
    private PictureInfo picture;

    private ImageView downloadButton;
    private ImageView othersButton;
    private ImageView skipButton;
    private TextView skipText;
    private TextView moreText;
    private TextView saveImageText;
    private TextView replayText;

    private ToastView tipsView;
    /**
     * Callback registered on loader only when the data was not yet loaded in onCreate; otherwise
     * it stays null.
     */
    private WeakListenerList.Listener loadListener = null;
    /**
     * Set from the save export's result; once true, later save taps only show a toast instead of
     * exporting again.
     */
    boolean downloaded = false;
    /**
     * Set from the share export's result; once true, sharing skips the export and opens the
     * chooser directly.
     */
    private boolean shared = false;
    private ImageView replayButton;
    private View feedbackButton;
    private TextView continueButton;
    /**
     * Counts how many times the replay has reached its end in this activity, so each replay adds
     * one.
     */
    private int completeCount;
    private LoadingDialog loadingDialog;
    /**
     * Where the picture was opened from, read from the intent and used only for event logging.
     */
    private ActivityLauncher.DrawSource drawSource;

    /**
     * Shows the localized text for key, or defaultStr when none is found; tipsView must already
     * have been bound by bindViews.
     */
    void showToast(final String key, final String defaultStr)
    {
        String text = LocalizedStrings.getInstance().getString(key, defaultStr);
        tipsView.setText(text);
    }

    /**
     * Back uses the same exit path as the continue button, so the interstitial check and level
     * notice apply here too.
     */
    @Override
    public void onBackPressed()
    {
        ScreenUtils.playClickSound();
        exitRecord();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        final String pictureId = intent.getStringExtra("PICTURE_ID");
        drawSource = (ActivityLauncher.DrawSource) intent.getSerializableExtra("show_draw_source");

        picture = PictureManager.getInstance().getPicture(pictureId);
        // The lookup fell back to the default picture
        if (picture.getId().equals(PictureManager.getInstance().getDefaultPicture().getId()))
        {
            // Returning here skips loading, so no layout is inflated and every view field stays
            // null.
            RecordLogger.log("record_get_default_meta");
            return;
        }
        loader = picture.getStatus();
        // Content appears either now or from the loader callback; both paths end in showContent,
        // which needs the data loaded.
        if (loader.isLoaded())
        {
            showContent();
        }
        else
        {
            loadListener = new WeakListenerList.Listener()
            {
                @Override
                public void onNotify()
                {
                    showContent();
                }
            };
            loader.addCallback(loadListener);
        }

        // Logs the picture click with a topic id and a tag derived from the draw source and the
        // picture's own source.
        EventLogger.logPictureClickEvents(new String[]{TopicTracker.topicIdForPicture(drawSource), TopicTracker.getTagForEvent(picture.getSource(), drawSource)});
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Each cleanup step checks for null because onCreate may have returned early or the
        // content may never have been shown; any exception is logged rather than rethrown.
        try
        {
            dismissLoading();
            if (recordView != null && recordView.pixelRenderer != null)
            {
                // Detaches the renderer's finish listener before the activity goes away.
                recordView.pixelRenderer.finishListener = null;
            }
            if (loader != null)
            {
                // Unregisters the load callback so showContent is not run after the activity is
                // destroyed.
                loader.removeCallback(loadListener);
            }
            if (tipsView != null)
            {
                tipsView.release();
            }
        }
        catch (Exception e)
        {
            RecordLogger.log("record_destroy_" + e.getMessage());
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        isResumed = false;
        // recordView is null until showContent has run, so the renderer is only paused once it
        // exists.
        if (recordView != null)
        {
            recordView.pixelRenderer.onPause();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        isResumed = true;
        if (recordView != null)
        {
            recordView.pixelRenderer.onResume();
        }

        // Plays the click sound on every resume, including the first one after onCreate.
        ScreenUtils.playClickSound();

        PageTracker.setCurrentPage(PageTracker.PageType.SHARE);
    }

    /**
     * Builds the screen once the paint data is loaded. bindViews must run first because
     * setupRecord, setClickListeners and hideActions all use the fields it assigns.
     */
    private void showContent()
    {
        setContentView(R.layout.activity_record);

        bindViews();

        setupRecord();

        setClickListeners();

        hideActions();

        // If onResume ran before recordView existed, it could not resume the renderer, so that is
        // done here instead.
        if (isResumed)
        {
            recordView.pixelRenderer.onResume();
        }
    }

    private void bindViews()
    {
        recordView = (RecordView) findViewById(R.id.record_view);

        replayButton = (ImageView) findViewById(R.id.btn_replay);
        downloadButton = (ImageView) findViewById(R.id.btn_download);
        othersButton = (ImageView) findViewById(R.id.btn_others);
        skipButton = (ImageView) findViewById(R.id.btn_skip);
        skipText = (TextView) findViewById(R.id.skip_text);
        moreText = (TextView) findViewById(R.id.more_text);
        saveImageText = (TextView) findViewById(R.id.save_image_text);
        replayText = (TextView) findViewById(R.id.replay_text);
        continueButton = (TextView) findViewById(R.id.button_continue);
        // Continue is made visible here, but hideActions, called right after in showContent, hides
        // it again until the replay completes.
        continueButton.setVisibility(View.VISIBLE);
        feedbackButton = findViewById(R.id.record_feedback_btn);
        // Feedback stays hidden until the first replay completes.
        feedbackButton.setVisibility(View.GONE);

        loadingDialog = new LoadingDialog(this);
        tipsView = (ToastView) findViewById(R.id.record_tips_text);
        // Caps the tip width at the screen width minus 70; for example, a width of 720 gives 650.
        tipsView.setMaxWidth(ScreenUtils.getScreenWidth() - 70);
    }

    /**
     * Tip time in milliseconds: the configured Application/tips_duration value, with 3 passed as
     * the default, times 1000; a value of 3 gives 3000.
     */
    private int tipsDuration = ConfigReader.getInt(3, new String[]{"Application", "tips_duration"}) * 1000;

    private void setupRecord()
    {
        // The record view replays the painting of this picture id.
        recordView.setPictureData(picture.getId());
        recordView.setRecordCompleteListener(new RecordView.RecordCompleteListener()
        {
            @Override
            public void onRecordComplete()
            {
                // Replay finished: the skip control is swapped for the full action row, and
                // continue and feedback are shown.
                completeCount++;

                ScreenUtils.playClickSound();

                skipButton.setVisibility(View.GONE);
                skipText.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
                saveImageText.setVisibility(View.VISIBLE);
                replayButton.setVisibility(View.VISIBLE);
                replayText.setVisibility(View.VISIBLE);
                othersButton.setVisibility(View.VISIBLE);
                moreText.setVisibility(View.VISIBLE);

                continueButton.setVisibility(View.VISIBLE);
                feedbackButton.setVisibility(View.VISIBLE);
                if (completeCount == 1)
                {
                    FeedbackManager.getInstance();
                    FeedbackManager.isFeedbackEnabled();
                }
            }
        });

        // Logs that the share page was shown, with the draw source and picture.
        EventLogger.logSharePageShow(drawSource, picture);
    }

    /**
     * One listener serves all six buttons and tells them apart inside onClick.
     */
    private void setClickListeners()
    {
        replayButton.setOnClickListener(clickListener);
        downloadButton.setOnClickListener(clickListener);
        othersButton.setOnClickListener(clickListener);
        continueButton.setOnClickListener(clickListener);
        feedbackButton.setOnClickListener(clickListener);
        skipButton.setOnClickListener(clickListener);
    }

    /**
     * Dispatches by comparing the clicked view with the bound button fields.
     */
    private ViewClickListener clickListener = new ViewClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v == continueButton)
            {
                EventTracker.logEvent("share_cancel");
                ScreenUtils.playClickSound();
                exitRecord();
            }
            else if (v == replayButton)
            {
                if (recordView != null)
                {
                    // Restarts the replay after 800 ms and hides the picture view while it
                    // replays; hideActions brings back the replay state until the next completion.
                    recordView.pixelRenderer.startAfterDelay(800L);
                    recordView.pictureView.setVisibility(View.INVISIBLE);
                    ScreenUtils.playClickSound();
                    hideActions();
                }
            }
            else if (v == downloadButton)
            {
                EventTracker.logEvent("share_save");
                if (downloaded)
                {
                    showToast("500090", "Video has already been downloaded.");
                }
                else
                {
                    // Shows the loading dialog while the picture is exported; the callback below
                    // stores the result so that a failed export can be retried.
                    hideSystemUi();
                    loadingDialog.show();
                    ShareResultListener shareResultListener = new ShareResultListener()
                    {
                        @Override
                        public void onExportFinished(boolean success)
                        {
                            dismissLoading();
                            // A failed export leaves downloaded false, so the next tap exports
                            // again.
                            downloaded = success;
                            if (downloaded)
                            {
                                ScreenUtils.playClickSound();
                                showToast("300107", "Saved");
                            }
                        }
                    };
                    ScreenUtils.playClickSound();
                    PictureFileHelper.exportImage(picture, shareResultListener);
                    // Dismisses the loading dialog after 10 seconds even when exportImage has not
                    // reported back; dismissLoading is safe to call twice.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            dismissLoading();
                        }
                    }, 10 * 1000);
                }
            }
            else if (v == othersButton)
            {
                hideSystemUi();
                EventTracker.logEvent("share_other");
                // After the image has been prepared once, sharing goes straight to the chooser;
                // otherwise exportImage runs first and the same chooser is opened on success.
                if (shared)
                {
                    // Logs the share click with the picture's classification before the chooser
                    // opens.
                    Map<String, String> params = new HashMap<>();
                    params.put("pic_classification", EventLogger.getPictureClassification(picture));
                    AnalyticsLogger.logEvent("picture_share_button_click", params);
                    // Shares the exported file at the picture's image path, or shows a failure
                    // toast if that file is missing.
                    File file = new File(PictureFileHelper.getImagePath(picture.getId()));
                    if (file.exists())
                    {
                        // Wraps the file in a content URI and grants read permission through the
                        // chooser, so the receiving app can open the PNG.
                        Uri uri = FileUriHelper.getUri(RecordActivity.this, file);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("image/png");
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.putExtra(Intent.EXTRA_TEXT, LocalizedStrings.getInstance().getString("500086", "I just drew this amazing picture for you! Please come and draw with me: https://play.google.com/store/apps/details?id=com.example.coloringapp"));
                        Intent chooser = Intent.createChooser(intent, LocalizedStrings.getInstance().getString("400006", "Share"));
                        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(chooser);

                        // Stops the replay animation once the share chooser has been started.
                        recordView.pixelRenderer.stopAnimation();
                    }
                    else
                    {
                        ScreenUtils.showToast("Failed to get image.", Toast.LENGTH_SHORT);
                    }
                }
                else
                {
                    // First share: the image is exported first, and the chooser opens from the
                    // export callback.
                    loadingDialog.show();
                    PictureFileHelper.exportImage(picture, new ShareResultListener()
                    {
                        @Override
                        public void onExportFinished(boolean success)
                        {
                            dismissLoading();
                            // A failed export leaves shared false, so the next tap exports
                            // again.
                            shared = success;
                            if (shared)
                            {
                                Map<String, String> params = new HashMap<>();
                                params.put("pic_classification", EventLogger.getPictureClassification(picture));
                                AnalyticsLogger.logEvent("picture_share_button_click", params);
                                File file = new File(PictureFileHelper.getImagePath(picture.getId()));
                                // Same chooser steps as the direct share branch, run only after a
                                // successful export.
                                if (file.exists())
                                {
                                    Uri uri = FileUriHelper.getUri(RecordActivity.this, file);
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_SEND);
                                    intent.setType("image/png");
                                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                                    intent.putExtra(Intent.EXTRA_TEXT, LocalizedStrings.getInstance().getString("500086", "I just drew this amazing picture for you! Please come and draw with me: https://play.google.com/store/apps/details?id=com.example.coloringapp"));
                                    Intent chooser = Intent.createChooser(intent, LocalizedStrings.getInstance().getString("400006", "Share"));
                                    chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(chooser);

                                    recordView.pixelRenderer.stopAnimation();
                                }
                                else
                                {
                                    ScreenUtils.showToast("Failed to get image.", Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    });

                }
            }
            else if (v == skipButton)
            {
                if (recordView != null)
                {
                    // Skip only stops the renderer's animation.
                    recordView.pixelRenderer.stopAnimation();
                }
            }
            else if (v == feedbackButton)
            {
                // Opens the feedback dialog, tagged with the complete_page source.
                ActivityLauncher.showFeedbackDialog(RecordActivity.this, "complete_page");
            }
        }
    };

    /**
     * With a picture show total of 2 or more, an interstitial is requested and leave runs from its
     * callback whether or not an ad was shown; with 0 or 1, leave runs at once.
     */
    private void exitRecord()
    {
        PictureStats.getInstance();
        if (PictureStats.getShowTotal() >= 2)
        {
            AdStack.showInterstitial(RecordActivity.this, getSupportFragmentManager(), "homepage", "complete", new AdManager.ResultCallback()
            {
                @Override
                public void onResult(boolean show)
                {
                    leave();
                }
            });
        } else
        {
            leave();
        }
    }

    /**
     * Finishes the record screen; a picture that has just granted experience opens the level
     * notice, which takes the grant.
     */
    private void leave()
    {
        // A positive experience gain, for example 10, opens LevelCompleteActivity for this picture
        // before finishing; with 0 the screen just finishes.
        if (UserLevel.getExpGained() > 0)
        {
            startActivity(new Intent(this, LevelCompleteActivity.class).putExtra("PICTURE_ID", picture.getId()));
        }
        finish();
    }

    /**
     * Returns the buttons to the replaying state, with only skip shown; the action row and
     * continue stay gone until onRecordComplete.
     */
    private void hideActions()
    {
        skipButton.setVisibility(View.VISIBLE);
        skipText.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.GONE);
        saveImageText.setVisibility(View.GONE);
        replayButton.setVisibility(View.GONE);
        replayText.setVisibility(View.GONE);
        othersButton.setVisibility(View.GONE);
        moreText.setVisibility(View.GONE);
        continueButton.setVisibility(View.GONE);
    }

    /**
     * loadingDialog exists only after bindViews. This is called from the export callbacks, the
     * 10-second timeout and onDestroy.
     */
    void dismissLoading()
    {
        if (loadingDialog != null)
        {
            loadingDialog.dismiss();
        }
    }
}
