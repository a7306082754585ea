/*
 * Aliases for the generated styleable attribute arrays, so custom views can refer to them through
 * one class. The arrays are the same objects as those in R, so each index order is fixed by the
 * attribute definitions.
 */
package com.norsalix.game.colorfy;

import com.art.color.number.coloring.book.cn.R;

/**
 * The attribute sets the app's custom views read from their layout attributes (res/values/attrs.xml).
 * The views read the values by index, in the order of the attribute names.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    /**
     * Each comment gives the index of each attribute within its array. If the attributes in the
     * resources are reordered, these indexes and the views reading them must change together.
     */
    public static final class Styleable {
        /** 0 maxStar, 1 unrated star, 2 rated star, 3 full-score star, 4 star height, 5 star margin, 6 star width. */
        public static final int[] FiveRatingBar = R.styleable.FiveRatingBar;
        /** 0 border width, 1 bottom-left, 2 top-left, 3 every corner, 4 bottom-right, 5 top-right radius. */
        public static final int[] RoundImageView = R.styleable.RoundImageView;
        /** 0 design width, 1 base text size. */
        public static final int[] ScaledCheckBox = R.styleable.ScaledCheckBox;
        /** 0 design width, 1 base text size. */
        public static final int[] ScaledEditText = R.styleable.ScaledEditText;
        /** 0 design height, 1 design width, 2 base text size. */
        public static final int[] ScaledTextView = R.styleable.ScaledTextView;

        private Styleable() {
        }
    }
}
