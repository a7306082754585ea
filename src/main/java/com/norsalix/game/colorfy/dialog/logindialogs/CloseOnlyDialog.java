/*
 * Dialog that shows the no-picture login layout and does nothing but close itself when its close
 * button is tapped. It reads no arguments and sets nothing up when shown, so whatever the layout
 * holds is what the user sees.
 */
package com.norsalix.game.colorfy.dialog.logindialogs;

import android.os.Bundle;
import android.view.View;

import com.art.color.number.coloring.book.cn.R;
import com.norsalix.game.colorfy.dialog.BaseDialog;

/**
 * this is a close only dialog
 */
public final class CloseOnlyDialog extends BaseDialog {
    @Override
    public void bindViews(View parent) {
        View closeBtn = parent.findViewById(R.id.login_dialog_close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void readArguments(Bundle bundle) {

    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_login_no_pic;
    }

    @Override
    public void scheduleShow() {

    }
}
