/*
 * Callbacks from the rate dialog: which page appeared, button and back presses, dismiss and
 * cancel, the outcome of feedback with the options chosen, and the number of stars tapped on the
 * rate page.
 */
package com.norsalix.game.colorfy.rate;

import java.util.List;

/**
 * What the rate dialog tells about its pages and buttons: the rate page, the five-stars page and
 * the feedback page.
 */
public interface FeedbackListener {
    void onRatePageShown();

    void onFiveStarsPageShown();

    void onFeedbackPageShown();

    void onWriteReviewClicked();

    void onCloseClicked();

    void onBackPressed();

    void onDismissed();

    void onCanceled();

    void onFeedbackError(String message);

    void onFeedbackSubmitted(List<String> options);

    void onRatePageClicked(int stars);
}
