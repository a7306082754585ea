/*
 * Process-wide singleton that holds the current feedback page state and logs the event matching
 * that state. isFeedbackEnabled returns false after a ScreenUtils check.
 */
package com.norsalix.game.colorfy.feedback;

import com.norsalix.game.colorfy.stats.EventLogger;
import com.norsalix.game.colorfy.util.ScreenUtils;

public class FeedbackManager {
    /**
     * volatile lets double-checked locking in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile FeedbackManager instance;
    /**
     * 0 is the rate page, 1 is five stars, and 2 is the feedback page, set by RateDialogListener.
     */
    int state = 0;

    private FeedbackManager() {
    }

    public static FeedbackManager getInstance() {
        if (instance == null) {
            synchronized (FeedbackManager.class) {
                if (instance == null) {
                    instance = new FeedbackManager();
                }
            }
        }
        return instance;
    }

    static void logPageClosed(FeedbackManager feedbackManager) {
        // State 0 logs the rate-page event with 0, state 1 the five-stars event, and state 2 the
        // feedback-page event with an empty string, each with true; any other value logs nothing.
        switch (feedbackManager.state) {
            case 0: {
                EventLogger.logRatePageClick(true, 0);
                break;
            }
            case 1: {
                EventLogger.logFiveStarsPageClick(true);
                return;
            }
            case 2: {
                EventLogger.logFeedbackPage(true, "");
                break;
            }
            default:
                break;
        }
    }

    public static boolean isFeedbackEnabled() {
        ScreenUtils.checkFeedbackState();
        return false;
    }

}
