package com.norsalix.game.colorfy.view.option;

import android.content.Context;

import com.art.color.number.coloring.book.cn.R;

/**
 * The preview option that restarts the picture.
 */
public class SecondaryOptionView extends OptionView {

    public SecondaryOptionView(Context context) {
        super(context, context.getString(R.string.preview_option_restart));
    }
}
