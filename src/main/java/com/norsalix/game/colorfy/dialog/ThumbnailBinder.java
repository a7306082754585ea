/*
 * Maps a picture's paint status to one of three ThumbState codes, then picks which ImageLoader
 * call fills the image view.
 */
package com.norsalix.game.colorfy.dialog;

import android.content.Context;

import com.talsaria.util.ImageLoader;
import com.norsalix.game.colorfy.activities.view.ScaledImageView;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.model.picture.PictureItem;
import com.norsalix.game.colorfy.util.ScreenUtils;

/**
 * Decides how a picture's thumbnail should be loaded based on its paint status.
 */
public final class ThumbnailBinder {

    /**
     * Int codes used in place of an enum; they are only compared inside bind's switch.
     */
    public static final class ThumbState {
        public static final int FINISHED = 1;
        public static final int UNSTARTED = 2;
        public static final int PAINTING = 3;

        private static final int[] ALL = {FINISHED, UNSTARTED, PAINTING};

        /**
         * Returns a copy, so callers cannot change ALL.
         */
        public static int[] values() {
            return ALL.clone();
        }

        protected ThumbState() {
        }
    }

    /**
     * Any status other than PAINTING or FINISHED, including one with no progress, falls to
     * UNSTARTED.
     */
    private static int resolveState(PictureInfo info) {
        if (info.getState() == PictureItem.PaintStatus.PAINTING) {
            return ThumbState.PAINTING;
        } else if (info.getState() == PictureItem.PaintStatus.FINISHED) {
            return ThumbState.FINISHED;
        } else {
            return ThumbState.UNSTARTED;
        }
    }

    /**
     * FINISHED clears the ScreenUtils cache and loads from the URL; PAINTING loads cached by
     * author and URL; every other code goes to bindPreview.
     */
    public static void bind(PictureInfo info, Context context, ScaledImageView imageView) {
        int state = resolveState(info);

        switch (state) {
            case ThumbState.FINISHED:
                bindPainting(info, context, imageView);
                break;
            case ThumbState.PAINTING:
                ImageLoader.loadImageCached(context, imageView, info.getAuthor(), info.getUrl());
                break;
            case ThumbState.UNSTARTED:
                bindPreview(info, context, imageView);
                break;
            default:
                bindPreview(info, context, imageView);
                break;
        }
    }

    private static void bindPainting(PictureInfo info, Context context, ScaledImageView imageView) {
        // The cache is cleared before every finished-picture load.
        ScreenUtils.clearCache();
        ImageLoader.loadImageWithOptions(context, imageView, info.getUrl(), true);
    }

    private static void bindPreview(PictureInfo info, Context context, ScaledImageView imageView) {
        // New pictures load from their category with animation; others load cached by author with
        // a null second source.
        if (info.isNew()) {
            ImageLoader.loadAndAnimate(context, imageView, info.getCategory(), true);
        } else {
            ImageLoader.loadImageCached(context, imageView, info.getAuthor(), null);
        }
    }
}
