package com.norsalix.game.colorfy.view.option;

import android.content.Context;

import com.art.color.number.coloring.book.cn.R;

/**
 * The preview option that opens the picture for colouring.
 */
public class PrimaryOptionView extends OptionView {

    public PrimaryOptionView(Context context) {
        super(context, context.getString(R.string.preview_option_open));
    }
}
