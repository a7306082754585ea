/*
 * Static helpers that start the app's screens. The picture helpers put the picture id under
 * "PICTURE_ID" and a DrawSource under "show_draw_source" in the intent. openPictureById and
 * openPictureByType look at the picture's PaintStatus to pick the screen; a picture with any other
 * status falls through to openPicture. DrawSource is Serializable so it can travel in an intent
 * extra.
 */
package com.norsalix.game.colorfy.activities.navigation;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.norsalix.game.colorfy.activities.DrawingActivity;
import com.norsalix.game.colorfy.activities.RecordActivity;
import com.norsalix.game.colorfy.activities.preview.PreviewActivity;
import com.norsalix.game.colorfy.activities.preview.PreviewFragment;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.model.picture.PictureItem;
import com.norsalix.game.colorfy.model.picture.PictureManager;

import java.io.Serializable;

/**
 * Opens the app's screens, passing on where a picture was opened from ("show_draw_source"),
 * which the screens and the analytics report.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    /**
     * Where a picture was opened from: a kind, and a detail such as a category name.
     */
    public static final class DrawSource implements Serializable {
        /**
         * Fixed so that the serialized form stays readable across builds.
         */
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
            // The kind and the detail are joined with an underscore. For example, kind 2 with
            // detail "animals" gives "gallery_category_animals", and kind 1 with a null or empty
            // detail gives "gallery_all".
            String tag = DrawSourceKind.tagOf(sourceId);
            return TextUtils.isEmpty(detail) ? tag : tag + "_" + detail;
        }

        /**
         * Each constant is the index of its tag in TAGS, so a new kind needs a constant and a TAGS
         * entry at the same position.
         */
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
                // Only kinds 0 to 9 are valid; any other value throws
                // ArrayIndexOutOfBoundsException.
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
        // The config is built on the first call and stored statically, so every later dialog
        // reuses it.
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
        dialog.listener = new com.norsalix.game.colorfy.feedback.RateDialogListener(
                com.norsalix.game.colorfy.feedback.FeedbackManager.getInstance());
        // The activity must be a FragmentActivity, or the cast throws. The source string becomes
        // the fragment's tag.
        dialog.show(((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager(), source);
    }

    /**
     * The gallery, the home screen's first tab.
     */
    public static void openGallery(android.app.Activity activity) {
        // Looks up the home pager in the given activity. In any activity without that view nothing
        // happens.
        android.support.v4.view.ViewPager homePager = (android.support.v4.view.ViewPager)
                activity.findViewById(com.art.color.number.coloring.book.cn.R.id.main_view_pager);
        if (homePager != null) {
            homePager.setCurrentItem(0);
        }
    }

    /**
     * Opens the picture for colouring.
     */
    public static void openPicture(Context context, PictureInfo picture, DrawSource source) {
        Intent intent = new Intent(context, DrawingActivity.class);
        intent.putExtra("PICTURE_ID", picture.getId());
        intent.putExtra("show_draw_source", source);
        context.startActivity(intent);
    }

    /**
     * A finished picture goes to its record screen (the replay, save and share); any other is
     * opened for colouring.
     */
    public static void openPictureById(Context context, String pictureId, DrawSource source) {
        // The id must name a picture PictureManager knows, since its state is read directly.
        PictureInfo picture = PictureManager.getInstance().getPicture(pictureId);
        if (picture.getState() == PictureItem.PaintStatus.FINISHED) {
            Intent intent = new Intent(context, RecordActivity.class);
            intent.putExtra("PICTURE_ID", pictureId);
            intent.putExtra("show_draw_source", source);
            context.startActivity(intent);
        } else {
            openPicture(context, picture, source);
        }
    }

    /**
     * A picture not yet started is opened for colouring; a work opens the preview panel, a
     * started one with open, restart and delete, a finished one with restart, delete and share.
     */
    public static void openPictureByType(Context context, PictureInfo picture, DrawSource source) {
        PictureItem.PaintStatus state = picture.getState();
        if (state == PictureItem.PaintStatus.FINISHED) {
            // The three masks are passed in this order for a finished picture. The started and
            // painting states use a different set of three.
            PreviewActivity.start(context, picture.getId(), source, PreviewFragment.OPTION_MASK_4,
                    PreviewFragment.OPTION_MASK_2, PreviewFragment.OPTION_MASK_1);
        } else if (state == PictureItem.PaintStatus.START || state == PictureItem.PaintStatus.PAINTING) {
            PreviewActivity.start(context, picture.getId(), source, PreviewFragment.OPTION_MASK_8,
                    PreviewFragment.OPTION_MASK_4, PreviewFragment.OPTION_MASK_2);
        } else {
            openPicture(context, picture, source);
        }
    }

    /**
     * The home screen (gallery and My Art tabs).
     */
    public static void startHome(android.app.Activity activity) {
        activity.startActivity(new Intent(activity, com.norsalix.game.colorfy.activities.MainActivity.class));
    }
}
