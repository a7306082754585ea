/*
 * Rate-dialog listener that turns the dialog's callbacks into analytics events. Each page-show
 * callback stores its page number in the shared FeedbackManager before logging. The four close
 * paths hand that manager to FeedbackManager.logPageClosed, so a close is logged for whichever
 * page was last shown.
 */
package com.norsalix.game.colorfy.feedback;

import com.talsaria.logging.RecordLogger;
import com.norsalix.game.colorfy.stats.EventLogger;
import com.norsalix.game.colorfy.rate.FeedbackListener;

import java.util.List;

/**
 * Rating dialog listener that records the current page in FeedbackManager and logs events.
 */
public final class RateDialogListener implements FeedbackListener {
    final FeedbackManager feedbackManager;

    public RateDialogListener(FeedbackManager feedbackManager) {
        this.feedbackManager = feedbackManager;
    }

    @Override
    public final void onRatePageShown() {
        // Page numbers: 0 is the rate page, 1 the five-star page and 2 the feedback page. The same
        // number goes into the show event.
        feedbackManager.state = 0;
        EventLogger.logRateAlertPageShow(0);
    }

    @Override
    public final void onFiveStarsPageShown() {
        feedbackManager.state = 1;
        EventLogger.logRateAlertPageShow(1);
    }

    @Override
    public final void onFeedbackPageShown() {
        feedbackManager.state = 2;
        EventLogger.logRateAlertPageShow(2);
    }

    @Override
    public final void onWriteReviewClicked() {
        // Two events are logged: the page action, then the five-star click.
        EventLogger.logEvent("Rate_page_shown", new String[]{"Action", "WriteReview"});
        EventLogger.logFiveStarsPageClick(false);
    }

    @Override
    public final void onCloseClicked() {
        // Close, back, dismiss and cancel all log the same event for the current page.
        FeedbackManager.logPageClosed(this.feedbackManager);
    }

    @Override
    public final void onBackPressed() {
        FeedbackManager.logPageClosed(this.feedbackManager);
    }

    @Override
    public final void onDismissed() {
        FeedbackManager.logPageClosed(this.feedbackManager);
    }

    @Override
    public final void onCanceled() {
        FeedbackManager.logPageClosed(this.feedbackManager);
    }

    @Override
    public final void onFeedbackError(String message) {
        // The message is appended to the event name as it is, so each distinct message forms its
        // own event name.
        RecordLogger.log("AcbFeedbackRequest_error_" + message);
    }

    @Override
    public final void onFeedbackSubmitted(List<String> options) {
        StringBuilder stringBuilder = new StringBuilder();
        // Entries are joined with no separator.
        for (String option : options) {
            stringBuilder.append(option);
        }
        // For example, the options "Ads" and "Slow" are logged as "AdsSlow". An empty list logs an
        // empty string.
        EventLogger.logFeedbackPage(false, stringBuilder.toString());
    }

    @Override
    public final void onRatePageClicked(int stars) {
        // The star count is passed on unchanged.
        EventLogger.logRatePageClick(false, stars);
    }
}
