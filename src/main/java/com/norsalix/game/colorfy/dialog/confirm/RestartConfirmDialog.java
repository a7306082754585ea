/*
 * Asks the user to confirm restarting a picture. On confirm it resets the picture's PaintModel,
 * closes itself and reopens the picture for drawing. show stores the picture id in the arguments
 * for ConfirmDialogBase and keeps the DrawSource for the reopen step.
 */
package com.norsalix.game.colorfy.dialog.confirm;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.art.color.number.coloring.book.cn.R;
import com.talsaria.localization.LocalizedStrings;
import com.talsaria.util.WeakListenerList;
import com.norsalix.game.colorfy.activities.navigation.ActivityLauncher;
import com.norsalix.game.colorfy.model.paint.PaintModel;

public final class RestartConfirmDialog extends ConfirmDialogBase {
    /**
     * Static, so it is shared by every instance: each show call replaces it, and a dialog
     * confirmed later reopens the picture with the most recent callback.
     */
    private static ActivityLauncher.DrawSource restartCallback;
    public static void show(Context context, String pictureId,
                            ActivityLauncher.DrawSource callback,
                            OnConfirmListener listener) {
        RestartConfirmDialog restartConfirmDialog = new RestartConfirmDialog();
        // Stored even when the context is not a FragmentActivity and nothing is shown.
        restartCallback = callback;

        Bundle args = new Bundle();
        args.putString("id", pictureId);
        restartConfirmDialog.setArguments(args);

        if (context instanceof FragmentActivity) {
            FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
            restartConfirmDialog.show(fm, "");
            restartConfirmDialog.listener = listener;
        }
    }

    @Override
    public final String getTitle() {
        return LocalizedStrings.getInstance().getString("100060", "Restart Picture?");
    }

    @Override
    public final String getContent() {
        return LocalizedStrings.getInstance().getString("100061", "Picture progress will be lost");
    }

    @Override
    public final String getConfirmText() {
        return LocalizedStrings.getInstance().getString("100063", "Restart");
    }

    @Override
    public final String getCancelText() {
        return LocalizedStrings.getInstance().getString("100062", "Cancel");
    }

    @Override
    public final void onConfirm() {
        PaintModel paintModel = picture.getPrice();
        paintModel.resetPicture();
        paintModel.removeCallback((WeakListenerList.Listener) null);

        // The model is reset before openPicture, so the reopened picture uses the reset state;
        // getContext is read after dismiss.
        dismiss();
        ActivityLauncher.openPicture(this.getContext(), picture, restartCallback);
    }

    @Override
    public final int getIconRes() {
        return R.drawable.ic_restart_round;
    }
}
