/*
 * Shows a preview panel that slides up, offers option buttons chosen by a bit mask, and replays
 * the saved painting once possible. onCreateView reads the id, mask and source arguments, builds
 * the buttons, binds the thumbnail and starts a PictureLoader whose result loads the art pack into
 * the picture's PaintModel. The replay starts from whichever finishes later: the panel's entrance
 * animation, which sets imageLoaded, or the model's callback, renderTask. Both paths require
 * viewCreated and then unregister renderTask. closePanel slides the panel out and finishes the
 * host activity, and confirm dialogs reach it through closeListener.
 */
package com.norsalix.game.colorfy.activities.preview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.art.color.number.coloring.book.cn.R;
import com.talsaria.localization.LocalizedStrings;
import com.talsaria.logging.RecordLogger;
import com.talsaria.util.FileUriHelper;
import com.talsaria.util.WeakListenerList;
import com.norsalix.game.colorfy.AnimationConfig;
import com.norsalix.game.colorfy.activities.navigation.ActivityLauncher;
import com.norsalix.game.colorfy.activities.view.ScaledImageView;
import com.norsalix.game.colorfy.dialog.LoadingDialog;
import com.norsalix.game.colorfy.dialog.confirm.ConfirmDialogBase;
import com.norsalix.game.colorfy.dialog.confirm.DeleteConfirmDialog;
import com.norsalix.game.colorfy.dialog.confirm.RestartConfirmDialog;
import com.norsalix.game.colorfy.permission.BaseDialogFragment;
import com.norsalix.game.colorfy.permission.ShareSource;
import com.norsalix.game.colorfy.permission.ShareStrings;
import com.norsalix.game.colorfy.dialog.ThumbnailBinder;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.model.PictureLoader;
import com.norsalix.game.colorfy.model.paint.PaintModel;
import com.norsalix.game.colorfy.model.picture.PictureManager;
import com.norsalix.game.colorfy.painting.AutoPainter;
import com.norsalix.game.colorfy.painting.view.ColoringView;
import com.norsalix.game.colorfy.share.PictureFileHelper;
import com.norsalix.game.colorfy.share.ShareResultListener;
import com.norsalix.game.colorfy.stats.EventLogger;
import com.norsalix.game.colorfy.util.ScreenUtils;
import com.norsalix.game.colorfy.view.option.PrimaryOptionView;
import com.norsalix.game.colorfy.view.option.SecondaryOptionView;
import com.norsalix.game.colorfy.view.option.ShareOptionView;
import com.norsalix.game.colorfy.view.option.TertiaryOptionView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class PreviewFragment extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Bit values for the option buttons; the mask passed in the arguments is tested against each
     * one independently.
     */
    public static int OPTION_MASK_8 = 8;
    public static int OPTION_MASK_4 = 4;
    public static int OPTION_MASK_2 = 2;
    public static int OPTION_MASK_1 = 1;
    View panel;
    private View outsideView;
    private View primaryButton;
    private View secondaryButton;
    private View tertiaryButton;
    private View shareButton;
    PictureLoader loader;
    AutoPainter pixelRender;
    ColoringView coloringView;
    private LinearLayout buttonBar;
    ScaledImageView iconView;

    private int optionMask;
    String pictureId;
    PictureInfo pictureItem;
    ActivityLauncher.DrawSource source;

    boolean imageLoaded;
    boolean viewCreated;
    LoadingDialog loadingDialog;
    WeakListenerList.Listener renderTask;

    /**
     * Set once the exit animation starts and never cleared, so repeated close requests from an
     * outside tap, a confirm or a share run the animation only once.
     */
    private boolean closing;

    private ConfirmDialogBase.OnConfirmListener closeListener = new ConfirmDialogBase.OnConfirmListener() {
        @Override
        public void onConfirmed() {
            closePanel();
        }
    };

    private void closePanel() {
        if (closing)
            return;

        closing = true;
        AnimatorSet set = new AnimatorSet();
        // The end offset is the panel's height plus the gap below it, which moves the panel fully
        // off screen; a 600 px panel whose bottom is at 1800 on a 1920 px screen travels 600 + 120
        // = 720 px.
        ObjectAnimator translate = ObjectAnimator.ofFloat(panel, "translationY", 0, panel.getHeight() + ScreenUtils.getScreenHeight() - panel.getBottom());
        ObjectAnimator alpha = ObjectAnimator.ofFloat(panel, "alpha", 1.0f, 0.0f);
        set.setDuration(370);
        set.setInterpolator(new FastOutSlowInInterpolator());
        set.playTogether(translate, alpha);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                panel.setVisibility(View.INVISIBLE);
                // The activity is finished only after the panel has faded, and the exit gets no
                // window transition of its own.
                finishActivity();
            }
        });
        set.start();
    }

    private void finishActivity() {
        getActivity().finish();
        getActivity().overridePendingTransition(0, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        pictureId = arguments.getString("id");
        optionMask = arguments.getInt("types");
        source = (ActivityLauncher.DrawSource) arguments.getSerializable("source");

        PaintModel model = null;
        View root = inflater.inflate(R.layout.dialog_preview, null);

        coloringView = (ColoringView) root.findViewById(R.id.coloring_view);
        coloringView.setVisibility(View.INVISIBLE);
        buttonBar = (LinearLayout) root.findViewById(R.id.lin_select);
        panel = root.findViewById(R.id.layout);
        outsideView = root.findViewById(R.id.outside);
        iconView = (ScaledImageView) root.findViewById(R.id.iv_icon);
        iconView.setBackgroundColor(Color.WHITE);

        loadingDialog = new LoadingDialog(getContext());

        outsideView.setOnClickListener(this);
        coloringView.setSupportTouch(false);

        coloringView.setListener(new ColoringView.CompleteListener() {
            @Override
            public void onColoringComplete() {
                iconView.animate().alpha(0f).setDuration(AnimationConfig.getFadeDuration()).start();
            }
        });

        if (ScreenUtils.isTablet()) {
            // On tablets the panel padding is a fixed fraction of the screen width; a 1536 px wide
            // screen gives 79.99…, which the cast truncates to 79 px. The button bar gets the same
            // value as top padding only.
            float dimens = ScreenUtils.getScreenWidth() * 0.052083332f;
            int padding = (int) dimens;
            panel.setPadding(padding, padding, padding, padding);
            buttonBar.setPadding(0, padding, 0, 0);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Buttons are added in a fixed order (primary, secondary, tertiary, share) however the
        // mask was built, so a mask of 9 gives primary then share. Buttons not in the mask stay
        // null, so onClick never matches them.
        if ((optionMask & OPTION_MASK_8) == OPTION_MASK_8) {
            primaryButton = new PrimaryOptionView(getContext());
            buttonBar.addView(primaryButton, params);
            primaryButton.setOnClickListener(this);
        }
        if ((optionMask & OPTION_MASK_4) == OPTION_MASK_4) {
            secondaryButton = new SecondaryOptionView(getContext());
            buttonBar.addView(secondaryButton, params);
            secondaryButton.setOnClickListener(this);
        }
        if ((optionMask & OPTION_MASK_2) == OPTION_MASK_2) {
            tertiaryButton = new TertiaryOptionView(getContext());
            buttonBar.addView(tertiaryButton, params);
            tertiaryButton.setOnClickListener(this);
        }

        if ((optionMask & OPTION_MASK_1) == OPTION_MASK_1) {
            shareButton = new ShareOptionView(getContext());
            buttonBar.addView(shareButton, params);
            shareButton.setOnClickListener(this);
        }

        // getPicture's result is dereferenced right away, so the id must name a known picture.
        pictureItem = PictureManager.getInstance().getPicture(pictureId);
        ThumbnailBinder.bind(pictureItem, getContext(), iconView);
        // For the default picture no model is taken, so model stays null and no replay is set up.
        if (pictureItem.getId().equals(PictureManager.getInstance().getDefaultPicture().getId())) {
            RecordLogger.log("record_get_default_meta");
        } else
            model = pictureItem.getStatus();
        final PaintModel finalModel = model;
        // Runs when the model notifies. Until the entrance animation has ended, or while the view
        // is gone, it returns and stays registered for a later notification; once it builds the
        // renderer it removes itself.
        renderTask = new WeakListenerList.Listener() {
                @Override
                public void onNotify() {
                    if (imageLoaded && viewCreated) {
                        // The renderer replays the picture on coloringView, which stays invisible
                        // until here so that only the thumbnail shows before.
                        pixelRender = new AutoPainter(getContext(), pictureId, true, 1.0f);
                        pixelRender.attachView(coloringView);
                        coloringView.setPixelRender(pixelRender);
                        coloringView.setVisibility(View.VISIBLE);
                        pixelRender.onResume();
                    } else {
                        return;
                    }

                    // finalModel is non-null here, since renderTask is only registered with a
                    // non-null model.
                    finalModel.removeCallback(renderTask);
                    EventLogger.logSharePageShow(source, pictureItem);
                }
        };
        if (model != null)
            model.addCallback(renderTask);
        loader = new PictureLoader(pictureItem.getId(), new PictureLoader.PictureLoadListener() {

            @Override
            public void onLoaded(String picId, boolean downloaded) {
                // Passing the pack to the model once loading finishes is what eventually triggers
                // the renderTask notification.
                if (finalModel != null)
                    finalModel.loadArtPack(PictureLoader.getPackPath(picId));
            }

            // Nothing happens on failure; the thumbnail bound above stays in place.
            @Override
            public void onLoadFailed(String picId) {
            }
        });
        loader.start();


        // The panel's height is read when this runs rather than now, because the view returned
        // below has not been laid out yet and would report 0. The panel slides up from one panel
        // height below its place.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AnimatorSet set = new AnimatorSet();
                ObjectAnimator translate = ObjectAnimator.ofFloat(panel, "translationY", panel.getHeight(), 0);
                ObjectAnimator alpha = ObjectAnimator.ofFloat(panel, "alpha", 0.0f, 1.0f);
                set.setDuration(400);
                set.setInterpolator(new FastOutSlowInInterpolator());
                set.playTogether(translate, alpha);
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Marks the entrance as done; from here either this check or a later
                        // renderTask notification may start the replay, whichever sees the model
                        // loaded.
                        imageLoaded = true;
                        // This path covers a model whose pack finished loading while the panel was
                        // still animating, when renderTask returned early.
                        if (finalModel != null && finalModel.isLoaded() && viewCreated) {
                            pixelRender = new AutoPainter(getContext(), pictureId, true, 1.0f);
                            pixelRender.attachView(coloringView);
                            coloringView.setPixelRender(pixelRender);
                            coloringView.setVisibility(View.VISIBLE);
                            pixelRender.onResume();
                        } else {
                            return;
                        }

                        finalModel.removeCallback(renderTask);
                        EventLogger.logSharePageShow(source, pictureItem);
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        panel.setVisibility(View.VISIBLE);
                    }
                });
                set.start();
            }
        }, 50);
        // Set after the delayed runnable is posted, but that runnable runs later and so already
        // sees true. onDestroyView clears it so that late callbacks do not build a renderer on a
        // destroyed view.
        viewCreated = true;
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewCreated = false;
    }

    @Override
    public void onClick(View v) {
        if (v == outsideView) {
            closePanel();
        } else if (v == primaryButton) {
            // Opens the editor directly and finishes without the exit animation.
            ActivityLauncher.openPicture(getContext(), pictureItem, source);
            finishActivity();
        } else if (v == secondaryButton) {
            // Restart and delete both confirm first; closeListener closes the panel only if the
            // user confirms.
            RestartConfirmDialog.show(getContext(), pictureId, source, closeListener);
        } else if (v == tertiaryButton) {
            DeleteConfirmDialog.show(getContext(), pictureId, closeListener);
        } else if (v == shareButton) {
            File from = new File(PictureFileHelper.getImagePath(pictureId));
            // An already exported image is shared at once. Otherwise permissions are requested, a
            // loading dialog is shown and the picture is exported first, with sharing only on
            // success.
            if (from.exists() && from.isFile()) {
                shareImage();
            } else {
                permissionChecker.checkPermissions(getActivity(), ShareStrings.permissions, ShareSource.REQUEST_CODE);
                loadingDialog.show();
                PictureFileHelper.exportImage(pictureItem, new ShareResultListener() {
                    @Override
                    public void onExportFinished(boolean success) {
                        // On failure the dialog is dismissed and nothing else happens; no error
                        // message is shown.
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        if (success) {
                            shareImage();
                        }
                    }
                });
            }
        }
    }

    final void shareImage() {
        Map<String, String> params = new HashMap<>();
        params.put("pic_classification", EventLogger.getPictureClassification(pictureItem));
        net.vallara.common.analytics.AnalyticsLogger.logEvent("picture_share_button_click", params);
        File file = new File(PictureFileHelper.getImagePath(pictureItem.getId()));
        // Existence is checked again because shareImage is also reached from the export callback.
        if (file.exists()) {
            Uri uri = FileUriHelper.getUri(getActivity(), file);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Defaults used when the localized string table has no entry for the key.
            String defMessage = "I just drew this amazing picture for you! Please come and draw with me: https://play.google.com/store/apps/details?id=com.example.coloring";
            String message = LocalizedStrings.getInstance().getString("500086", defMessage);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            String chooser = LocalizedStrings.getInstance().getString("400006", "Share");
            Intent chooserIt = Intent.createChooser(intent, chooser);
            // The flag lets the receiving app read the file's content URI.
            chooserIt.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(chooserIt);
            // The panel closes as the chooser opens, which finishes this activity once the
            // slide-out ends.
            closePanel();
        } else {
            ScreenUtils.showToast("Failed to get image.", Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The renderer exists only after a replay has started, so pause and resume are forwarded
        // only then.
        if (pixelRender != null)
            pixelRender.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pixelRender != null)
            pixelRender.onResume();
    }
}
