/*
 * Shows the no-picture login layout with a fixed headline, description and button text, each set
 * from a localization key with an English fallback, and closes when the button is tapped.
 */
package com.norsalix.game.colorfy.dialog.loginover;

import android.os.Bundle;
import android.view.View;

import com.art.color.number.coloring.book.cn.R;
import com.talsaria.localization.LocalizedTextView;
import com.norsalix.game.colorfy.dialog.BaseDialog;

/**
 * Shown when the login bonus has already been claimed.
 */
public final class AlreadyClaimedDialog extends BaseDialog {
    @Override
    public void bindViews(View parent) {
        View closeBtn = parent.findViewById(R.id.login_dialog_close_btn);
        LocalizedTextView newPicText = (LocalizedTextView)parent.findViewById(R.id.login_dialog_new_pic);
        LocalizedTextView descriptionText =(LocalizedTextView)parent.findViewById(R.id.login_dialog_description);
        // closeButton looks up the same view ID as closeBtn, so both refer to one view: it gets
        // the OK text and the dismiss listener.
        LocalizedTextView closeButton =(LocalizedTextView)parent.findViewById(R.id.login_dialog_close_btn);
        newPicText.setLocalizedText("100140", "Uh-oh！");
        descriptionText.setLocalizedText("100141", "You already claimed this bonus.");
        closeButton.setLocalizedText("100142", "OK");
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getLayoutId() {
        // Shares its layout with CloseOnlyDialog; only the texts set in bindViews tell the two
        // apart.
        return R.layout.dialog_login_no_pic;
    }

    @Override
    public void scheduleShow() {

    }
}
