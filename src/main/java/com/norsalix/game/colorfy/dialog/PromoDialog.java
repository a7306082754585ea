/*
 * One-time promotion dialog. shouldShow combines the remote "enabled" flag, which defaults to
 * false, with a stored shown flag. bindViews fills the title and message from the same config, and
 * scheduleShow sets the shown flag so shouldShow answers false afterwards.
 */
package com.norsalix.game.colorfy.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.art.color.number.coloring.book.cn.R;
import com.talsaria.util.SpUtils;
import com.tormerio.commons.config.ConfigReader;

/**
 * A promotion the app config (Application.Promo) announces on the home screen: its title and
 * message, shown once.
 */
public final class PromoDialog extends BaseDialog {
    private static final String SHOWN_KEY = "promo_dialog_shown";

    public static boolean shouldShow() {
        // Missing config counts as disabled. Once the shown flag is set, the dialog never appears
        // again.
        return ConfigReader.getBoolean(false, "Application", "Promo", "enabled") && !SpUtils.getBoolean(SHOWN_KEY);
    }

    /**
     * The dialog takes no arguments; everything comes from the config.
     */
    @Override
    protected void readArguments(Bundle args) {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_promo;
    }

    @Override
    protected void bindViews(View view) {
        ((TextView) view.findViewById(R.id.promo_title)).setText(ConfigReader.getString("", new String[]{"Application", "Promo", "title"}));
        ((TextView) view.findViewById(R.id.promo_message)).setText(ConfigReader.getString("", new String[]{"Application", "Promo", "message"}));
        view.findViewById(R.id.promo_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void scheduleShow() {
        // The flag is set when the show is scheduled, not when the user closes the dialog, so the
        // promo counts as shown even if it is never seen.
        SpUtils.putBoolean(SHOWN_KEY, true);
    }
}
