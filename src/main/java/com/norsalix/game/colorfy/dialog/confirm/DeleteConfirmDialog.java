/*
 * Asks the user to confirm deleting a picture's painting progress and, on confirm, clears the
 * caches of the picture's PaintModel. The static show helper packs the picture id into the
 * arguments that ConfirmDialogBase.readArguments reads back. The texts come from LocalizedStrings
 * with an English fallback.
 */
package com.norsalix.game.colorfy.dialog.confirm;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.art.color.number.coloring.book.cn.R;
import com.talsaria.localization.LocalizedStrings;
import com.talsaria.util.WeakListenerList;
import com.norsalix.game.colorfy.model.paint.PaintModel;

public final class DeleteConfirmDialog extends ConfirmDialogBase {
    public static void show(Context context, String pictureId,
                            OnConfirmListener listener) {
        DeleteConfirmDialog dialog = new DeleteConfirmDialog();
        Bundle args = new Bundle();
        args.putString("id", pictureId);
        dialog.setArguments(args);

        // With any other kind of Context no dialog is shown, and the listener is never stored or
        // called.
        if (context instanceof FragmentActivity) {
            FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
            dialog.show(fm, "");
            dialog.listener = listener;
        }
    }

    @Override
    public final String getTitle() {
        return LocalizedStrings.getInstance().getString("100070", "Delete Picture?");
    }

    @Override
    public final String getContent() {
        return LocalizedStrings.getInstance().getString("100071", "Picture progress will be lost");
    }

    @Override
    public final String getConfirmText() {
        return LocalizedStrings.getInstance().getString("100073", "Delete");
    }

    @Override
    public final String getCancelText() {
        return LocalizedStrings.getInstance().getString("100072", "Cancel");
    }

    @Override
    public final void onConfirm() {
        // getPrice yields the PaintModel here. Caches are deleted before dismiss, so the base
        // class's listener call that follows sees the picture already cleared.
        PaintModel paintModel = picture.getPrice();
        paintModel.deleteAllCaches();
        paintModel.removeCallback((WeakListenerList.Listener) null);
        dismiss();
    }

    @Override
    public final int getIconRes() {
        return R.drawable.ic_delete_round;
    }
}
