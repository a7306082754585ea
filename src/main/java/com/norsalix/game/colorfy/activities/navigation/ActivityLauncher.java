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
}
