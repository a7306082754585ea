package com.norsalix.game.colorfy.view.option;

import android.content.Context;

import com.art.color.number.coloring.book.cn.R;

/**
 * The preview option that shares the picture.
 */
public class ShareOptionView extends OptionView {

    public ShareOptionView(Context context) {
        super(context, context.getString(R.string.preview_option_share));
    }
}
