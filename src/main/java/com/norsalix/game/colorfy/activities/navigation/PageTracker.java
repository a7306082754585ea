package com.norsalix.game.colorfy.activities.navigation;

/**
 * Which of the app's pages the user is on; each screen sets its page when it shows.
 */
public final class PageTracker {

    /**
     * UN_KNOW is the starting value, kept until the first screen sets its page.
     */
    public enum PageType {
        SPLASH, LEVEL, MY_ART, DRAWING, SHARE, UN_KNOW
    }

    /**
     * Static, so one value is shared across all screens and is overwritten by whichever screen
     * shows last.
     */
    private static PageType currentPage = PageType.UN_KNOW;

    private PageTracker() {
    }

    public static void setCurrentPage(PageType page) {
        currentPage = page;
    }
}
