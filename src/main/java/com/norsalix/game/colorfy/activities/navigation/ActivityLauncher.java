package com.norsalix.game.colorfy.activities.navigation;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Opens the app's screens. So far only where a picture was opened from, which the screens pass
 * on in their intents ("show_draw_source") and the analytics report.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    /**
     * Where a picture was opened from: a kind, and a detail such as a category name.
     */
    public static final class DrawSource implements Serializable {
        private static final long serialVersionUID = 1L;

        public final int sourceId;
        public final String detail;

        public DrawSource(int sourceId, String detail) {
            this.sourceId = sourceId;
            this.detail = detail;
        }

        /**
         * The kind's tag, for example "gallery_all", with the detail after it when there is one.
         */
        public String getSourceTag() {
            String tag = DrawSourceKind.tagOf(sourceId);
            return TextUtils.isEmpty(detail) ? tag : tag + "_" + detail;
        }

        public static final class DrawSourceKind {
            public static final int EMPTY = 0;
            public static final int GALLERY_ALL = 1;
            public static final int GALLERY_CATEGORY = 2;
            public static final int CAROUSEL_BONUS = 3;
            public static final int REFRESH_MAIN = 4;
            public static final int MY_ART = 5;
            public static final int COMPLETE_RECOMMEND = 6;
            public static final int LEVEL_MAIN = 7;
            public static final int LEVEL_DAILY_CHALLENGE = 8;
            public static final int DAILY_CHANGE = 9;

            private static final String[] TAGS = {
                    "empty",
                    "gallery_all",
                    "gallery_category",
                    "carousel_bonus",
                    "refresh_main",
                    "my_art",
                    "complete_recommend",
                    "level_main",
                    "level_daily_challenge",
                    "daily_change"
            };

            private DrawSourceKind() {
            }

            static String tagOf(int kind) {
                return TAGS[kind];
            }
        }
    }

    /**
     * Shows the rate dialog, whose choices FeedbackManager records; source names where it was
     * opened from ("setting", "complete_page") and tags the dialog. The dialog's settings are made
     * once from the app's resources.
     */
    public static void showFeedbackDialog(android.app.Activity activity, String source) {
        if (com.norsalix.game.colorfy.rate.RateDialogData.config == null) {
            com.norsalix.game.colorfy.rate.RateDialogData.RateConfig config =
                    new com.norsalix.game.colorfy.rate.RateDialogData.RateConfig();
            config.title = activity.getString(com.art.color.number.coloring.book.cn.R.string.rate_five_stars_title);
            config.content = activity.getString(com.art.color.number.coloring.book.cn.R.string.rate_five_stars_content);
            config.animationRes = com.art.color.number.coloring.book.cn.R.raw.face_smiley;
            config.options = java.util.Arrays.asList(activity.getResources()
                    .getStringArray(com.art.color.number.coloring.book.cn.R.array.feedback_options));
            config.rateLayoutRes = com.art.color.number.coloring.book.cn.R.layout.cg_evaluation_default_rate_layout;
            config.feedbackLayoutRes = com.art.color.number.coloring.book.cn.R.layout.cg_evaluation_default_feedback_layout;
            config.hint = activity.getString(com.art.color.number.coloring.book.cn.R.string.feedback_hint);
            com.norsalix.game.colorfy.rate.RateDialogData.config = config;
        }
        com.norsalix.game.colorfy.rate.dialog.RateDialog dialog = new com.norsalix.game.colorfy.rate.dialog.RateDialog();
        dialog.config = com.norsalix.game.colorfy.rate.RateDialogData.config;
        dialog.listener = new com.norsalix.game.colorfy.feedback.A2Closure(
                com.norsalix.game.colorfy.feedback.FeedbackManager.getInstance());
        dialog.show(((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager(), source);
    }

    /**
     * The gallery, the home screen's first tab.
     */
    public static void openGallery(android.app.Activity activity) {
        android.support.v4.view.ViewPager homePager = (android.support.v4.view.ViewPager)
                activity.findViewById(com.art.color.number.coloring.book.cn.R.id.main_view_pager);
        if (homePager != null) {
            homePager.setCurrentItem(0);
        }
    }
}
