package com.norsalix.game.colorfy.view.option;

import android.content.Context;

import com.art.color.number.coloring.book.cn.R;

/**
 * The preview option that deletes the picture's progress.
 */
public class TertiaryOptionView extends OptionView {

    public TertiaryOptionView(Context context) {
        super(context, context.getString(R.string.preview_option_delete));
    }
}
