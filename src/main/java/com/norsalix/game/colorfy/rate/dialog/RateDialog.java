/*
 * Runs a two-page rating dialog: a rate page with a star widget and a feedback page with checkbox
 * options and a text box, stacked in one container and switched by visibility and fade animations.
 * bindViews inflates both pages from config and plugs in a RateView from the config's factory,
 * which reports taps through onSizeChanged. A full rating turns the rate page into a store-review
 * prompt via RateDialogAnimationEnd. A lower rating moves to the feedback page, whose submit sends
 * the chosen options and typed text as a FeedbackRequest. config must be set before bindViews, and
 * showFeedback before scheduleShow.
 */
package com.norsalix.game.colorfy.rate.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.art.color.number.coloring.book.cn.R;
import com.tormerio.commons.utils.Logger;
import com.norsalix.game.colorfy.dialog.BaseDialog;
import com.norsalix.game.colorfy.f.factory.ContextFactory;
import com.norsalix.game.colorfy.f.factory.DefaultContextFactory;
import com.norsalix.game.colorfy.f.listener.SizeChangeListener;
import com.norsalix.game.colorfy.util.ScreenUtils;
import com.norsalix.game.colorfy.rate.FeedbackListener;
import com.norsalix.game.colorfy.rate.RateDialogData;
import com.norsalix.game.colorfy.rate.stars.RateView;
import net.vallara.common.feedback.FeedbackRequest;
import net.vallara.common.error.AcbError;
import net.vallara.common.error.ErrorCallback;

import java.util.ArrayList;
import java.util.List;

public final class RateDialog extends BaseDialog implements View.OnClickListener, SizeChangeListener {
    /**
     * Package-private, like the other rate-page views below, so RateDialogAnimationEnd can refill
     * them for the five-star prompt.
     */
    View ratePage;

    private View feedbackPage;
    private FrameLayout pageContainer;
    private FrameLayout ratingContainer;

    TextView titleView;
    TextView contentView;
    View negativeButton;
    View positiveButton;

    View closeButton;
    LottieAnimationView starAnimation;
    private LinearLayout optionsContainer;
    private EditText feedbackBox;
    private View feedbackSubmitButton;
    private View feedbackCloseButton;
    private LottieAnimationView feedbackAnimation;
    /**
     * Kept in step with the option checkboxes by scheduleShow; this same list object is handed to
     * the listener on submit.
     */
    private List<String> selectedOptions = new ArrayList<>();

    /**
     * Supplies both page layouts, the optional view factory, the feedback options and hint, and
     * the texts and animation for the five-star prompt.
     */
    public RateDialogData.RateConfig config;
    public FeedbackListener listener;
    /**
     * When true, the dialog opens straight on the feedback page and skips the stars.
     */
    public boolean showFeedback;

    /**
     * Fades the view to transparent while lifting it by twice the screen width divided by 250,
     * over 240 ms. On a 1080 px wide screen that is 1080 / 250 * 2 = 8.64 px upward. The listener
     * is the hook for work that must follow the fade.
     */
    private static void fadeOut(View target, AnimatorListenerAdapter listener) {
        float heightRatio = 2f;
        float startTransY = ScreenUtils.getScreenWidth() / 250f * heightRatio;

        ObjectAnimator alpha = ObjectAnimator.ofFloat(target, "alpha", 1f, 0f);
        ObjectAnimator transY = ObjectAnimator.ofFloat(target, "translationY", 0f, -startTransY);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(240);
        animatorSet.addListener(listener);
        animatorSet.playTogether(alpha, transY);
        animatorSet.start();
    }

    /**
     * With feedback true, the rate page is hidden at once, which suits the first show. With false,
     * the rate page fades out first and the feedback page appears only in that animation's end
     * callback. Both paths start the feedback animation and call onFeedbackPageShown after the
     * fade-in ends.
     */
    private void switchPage(boolean feedback) {
        if (feedback) {
            ratePage.setVisibility(View.GONE);

            feedbackPage.setVisibility(View.VISIBLE);
            feedbackAnimation.playAnimation();
            fadeIn(feedbackPage, new AnimatorListenerAdapter() {
                public final void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (listener != null) {
                        listener.onFeedbackPageShown();
                    }
                }
            });
            return;
        }

        fadeOut(ratePage, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                ratePage.setVisibility(View.GONE);
                feedbackPage.setVisibility(View.VISIBLE);
                feedbackAnimation.playAnimation();
                fadeIn(feedbackPage, new AnimatorListenerAdapter() {
                    public final void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (listener != null) {
                            listener.onFeedbackPageShown();
                        }
                    }
                });
            }
        });
    }

    /**
     * Fades the view from transparent to opaque over 240 ms while translationY runs from 0 to
     * minus the same distance fadeOut uses. Package-private so RateDialogAnimationEnd can fade the
     * rate page back in.
     */
    static void fadeIn(View target, AnimatorListenerAdapter listener) {
        float widthRatio = 2f;
        float initTransY = ScreenUtils.getScreenWidth() / 250f * widthRatio;
        ObjectAnimator alpha = ObjectAnimator.ofFloat(target, "alpha", 0f, 1f);
        ObjectAnimator transY = ObjectAnimator.ofFloat(target, "translationY", 0f, -initTransY);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(240);
        animatorSet.addListener(listener);
        animatorSet.playTogether(alpha, transY);
        animatorSet.start();
    }

    /**
     * The listener is told about the selected options before anything is checked, even if nothing
     * is sent afterwards.
     */
    private void submitFeedback() {
        List<String> feedbackList = selectedOptions;
        feedbackBox.getText();

        if (listener != null) {
            listener.onFeedbackSubmitted(feedbackList);
        }

        // Each selected option becomes one line, then the typed text is appended: options Ads and
        // Slow with the text crash give "Ads\nSlow\ncrash".
        StringBuilder contentBuilder = new StringBuilder();
        for (String feedback : selectedOptions) {
            contentBuilder.append(feedback).append("\n");
        }

        String inputFeedback = feedbackBox.getText().toString();
        // With no option ticked and an empty box, nothing is sent and the dialog stays open.
        if (TextUtils.isEmpty(inputFeedback) && TextUtils.isEmpty(contentBuilder.toString())) {
            return;
        }
        FeedbackRequest request = new FeedbackRequest(
                "",
                contentBuilder + inputFeedback,
                new ErrorCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(AcbError acbError) {
                        if (listener != null) {
                            // A null error is reported as the text "null".
                            listener.onFeedbackError(acbError == null ? "null" : acbError.getMessage());
                        }
                    }
                });
        // The dialog is dismissed right after the request starts, without waiting for its
        // callback, so onError may arrive after the dialog is gone.
        request.start();
        dismiss();
    }

    /**
     * Called by the rating widget with the tapped count and the total; the listener hears the
     * count first. Only a full score (for example 5 of 5) leads to the review prompt, by fading
     * the rate page out and letting RateDialogAnimationEnd rebuild it. Any lower score fades over
     * to the feedback page.
     */
    @Override
    public final void onSizeChanged(int size, int maxSize) {
        if (listener != null) {
            listener.onRatePageClicked(size);
        }
        if (size == maxSize) {
            fadeOut(ratePage, new RateDialogAnimationEnd(this));
            return;
        }
        switchPage(false);
    }

    @Override
    public final void bindViews(View view) {
        pageContainer = (FrameLayout) view.findViewById(R.id.cg_evaluation_dialog_layout);

        LayoutInflater inflater = LayoutInflater.from(view.getContext());
        // Inflated with no parent so both pages can be added to pageContainer below with full-size
        // layout params.
        ratePage = inflater.inflate(config.rateLayoutRes, null);
        feedbackPage = inflater.inflate(config.feedbackLayoutRes, null);

        titleView = (TextView) ratePage.findViewById(R.id.cg_evaluation_id_rate_title);
        contentView = (TextView) ratePage.findViewById(R.id.cg_evaluation_id_rate_content);

        negativeButton = ratePage.findViewById(R.id.cg_evaluation_id_rate_negative_button);
        negativeButton.setOnClickListener(this);
        // The review buttons stay hidden until a full rating reveals them, so until then the rate
        // page offers only the stars and the close button.
        negativeButton.setVisibility(View.GONE);

        positiveButton = ratePage.findViewById(R.id.cg_evaluation_id_rate_positive_button);
        positiveButton.setOnClickListener(this);
        positiveButton.setVisibility(View.GONE);

        starAnimation = (LottieAnimationView) ratePage.findViewById(R.id.cg_evaluation_id_rate_image);

        ratingContainer = (FrameLayout) ratePage.findViewById(R.id.cg_evaluation_id_rate_rating);
        closeButton = ratePage.findViewById(R.id.cg_evaluation_id_rate_close);
        closeButton.setOnClickListener(this);

        optionsContainer = (LinearLayout) feedbackPage.findViewById(R.id.cg_evaluation_id_feedback_option);
        feedbackBox = (EditText) feedbackPage.findViewById(R.id.cg_evaluation_id_feedback_box);

        feedbackSubmitButton = feedbackPage.findViewById(R.id.cg_evaluation_id_feedback_submit_button);
        feedbackSubmitButton.setOnClickListener(this);

        feedbackCloseButton = feedbackPage.findViewById(R.id.cg_evaluation_id_feedback_close);
        feedbackCloseButton.setOnClickListener(this);

        feedbackAnimation = (LottieAnimationView) feedbackPage.findViewById(R.id.cg_evaluation_id_feedback_image);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The feedback page is added second, so it lies above the rate page in the FrameLayout;
        // visibility decides which one the user sees.
        pageContainer.addView(ratePage, params);
        pageContainer.addView(feedbackPage, new FrameLayout.LayoutParams(-1, -1));

        ContextFactory factory = config.viewFactory;
        // Without a factory in config, a DefaultContextFactory builds the rating widget.
        if (factory == null) {
            factory = new DefaultContextFactory();
        }

        RateView ratingEngine = factory.createEngine(this.getActivity());
        ratingEngine.setRateListener(this);
        // The engine is added as a View, so whatever the factory returns must be a View as well as
        // a RateView.
        ratingContainer.addView((View) ratingEngine, new FrameLayout.LayoutParams(-1, -1));
    }

    @Override
    public final void readArguments(Bundle arguments) {
    }

    @Override
    public final void onClick(View v) {
        // The close buttons on both pages and the negative button all dismiss and then report
        // onCloseClicked.
        switch(v.getId()){
            case R.id.cg_evaluation_id_feedback_close:
                dismiss();
                if (listener != null) {
                    listener.onCloseClicked();
                }
                break;
            case R.id.cg_evaluation_id_feedback_submit_button:
                submitFeedback();
                break;
            case R.id.cg_evaluation_id_rate_close:
                dismiss();
                if (listener != null) {
                    listener.onCloseClicked();
                }
                break;
            case R.id.cg_evaluation_id_rate_negative_button:
                dismiss();
                if (listener != null) {
                    listener.onCloseClicked();
                }
                break;
            case R.id.cg_evaluation_id_rate_positive_button:
                // Tries the store app's market URI first, then the same listing as a web URL. Each
                // is checked with resolveActivity, so startActivity is called only when something
                // can handle the intent.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));

                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                    Logger.log("dcp", "google play");
                } else {
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName()));
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        Logger.log("dcp", "没有google play,打开浏览器");
                        startActivity(intent);
                    } else {
                        Logger.log("dcp", "没浏览器也没googlePlay");
                        // neither a market app nor a browser is installed, so just thank the user
                        ScreenUtils.showToast("Thanks for rating us", 0);
                    }
                }
                // onWriteReviewClicked fires whichever way the store was opened, including when only the toast
                // was shown.
                if (listener != null) {
                    listener.onWriteReviewClicked();
                }
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // A custom Dialog is returned so that a back press reaches the listener before the dialog
        // closes; the dialog made by super is discarded.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (listener != null) {
                    listener.onBackPressed();
                }
                dismiss();
            }
        };
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.cg_evaluation_dialog_layout;
    }

    @Override
    public final void scheduleShow() {
        // Builds one checkbox row per option. Ticking a box adds its option to selectedOptions,
        // and unticking removes the first equal entry, so the list keeps tap order.
        if (config.options != null && config.options.size() > 0) {
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            for (final String option : config.options) {
                View layout = inflater.inflate(R.layout.cg_evaluation_default_choose_item_layout, null);

                CheckBox checkBox = (CheckBox) layout.findViewById(R.id.cg_evaluation_id_feedback_option_checkbox);
                checkBox.setText(option);
                optionsContainer.addView(layout, params);

                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            selectedOptions.add(option);
                            return;
                        }
                        selectedOptions.remove(option);
                    }
                });
            }
        }

        feedbackBox.setHint(config.hint);
        // When showFeedback is set, onRatePageShown is never called; the listener gets onFeedbackPageShown
        // instead.
        if (showFeedback) {
            switchPage(true);
            return;
        }
        // On the normal path the rate page is shown without animation, and the feedback page stays
        // hidden until a rating below full.
        ratePage.setVisibility(View.VISIBLE);
        feedbackPage.setVisibility(View.GONE);
        if (listener != null) {
            listener.onRatePageShown();
        }
    }
}
