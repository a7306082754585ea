/*
 * Holds a static RateConfig describing a rating dialog: the five-star prompt's texts and
 * animation, the feedback options and hint, the layouts for both pages, and the factory that
 * builds the star widget.
 */
package com.norsalix.game.colorfy.rate;

import android.support.annotation.LayoutRes;
import android.support.annotation.RawRes;

import com.norsalix.game.colorfy.f.factory.ContextFactory;

import java.util.List;

public final class RateDialogData {
    public static RateConfig config;

    public static final class RateConfig {
        public String title;
        public String content;

        @RawRes
        public int animationRes;

        public int extraRes;
        public List<String> options;

        @LayoutRes
        public int rateLayoutRes;

        @LayoutRes
        public int feedbackLayoutRes;

        public String hint;
        public ContextFactory viewFactory;
    }
}
