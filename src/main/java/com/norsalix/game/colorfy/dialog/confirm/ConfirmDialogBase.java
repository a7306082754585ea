/*
 * Shows a shared confirm/cancel dialog about one picture. Subclasses supply the texts, the icon
 * and the confirm action, and this class binds the views, loads the picture and fills everything
 * in. readArguments turns the "id" argument into a PictureInfo through PictureManager, and
 * bindViews wires both buttons to onClick. scheduleShow pushes the subclass texts and the picture
 * thumbnail into the views, so it needs the other two to have run first. A confirm tap runs the
 * subclass action and then the optional OnConfirmListener.
 */
package com.norsalix.game.colorfy.dialog.confirm;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.art.color.number.coloring.book.cn.R;
import com.norsalix.game.colorfy.activities.view.ScaledImageView;
import com.norsalix.game.colorfy.dialog.BaseDialog;
import com.norsalix.game.colorfy.dialog.ThumbnailBinder;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.model.picture.PictureManager;

public abstract class ConfirmDialogBase extends BaseDialog implements View.OnClickListener{
    private ScaledImageView previewView;
    private ImageView iconView;

    private TextView titleView;
    private TextView contentView;
    private TextView cancelButton;
    private TextView confirmButton;

    /**
     * Set by the subclasses' static show helpers just after the dialog is shown; if it stays null,
     * confirm only runs onConfirm.
     */
    OnConfirmListener listener;
    PictureInfo picture;
    @Override
    public final void bindViews(View view) {
        previewView = (ScaledImageView) view.findViewById(R.id.iv);

        iconView = (ImageView) view.findViewById(R.id.ic_operate);

        titleView = (TextView) view.findViewById(R.id.tv_title);
        contentView = (TextView) view.findViewById(R.id.tv_content);

        cancelButton = (TextView) view.findViewById(R.id.tv_cancel);
        cancelButton.setOnClickListener(this);
        confirmButton = (TextView) view.findViewById(R.id.tv_confirm);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public final void readArguments(Bundle arguments) {
        String pictureId = arguments.getString("id");
        picture = PictureManager.getInstance().getPicture(pictureId);
    }

    @Override
    public void onClick(View v) {
        // Cancel only dismisses. Confirm does not dismiss here, so each subclass dismisses inside
        // onConfirm, which runs before the listener is told.
        switch (v.getId()){
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_confirm:
                onConfirm();
                if(listener != null){
                    listener.onConfirmed();
                }
                break;
        }
    }

    @Override
    public final int getLayoutId() {
        return R.layout.dialog_confirm;
    }

    @Override
    public final void scheduleShow() {
        titleView.setText(getTitle());
        contentView.setText(getContent());
        confirmButton.setText(getConfirmText());
        cancelButton.setText(getCancelText());
        iconView.setImageResource(getIconRes());
        ThumbnailBinder.bind(picture, getContext(), previewView);
    }

    public abstract String getTitle();
    public abstract String getContent();
    public abstract String getConfirmText();
    public abstract String getCancelText();
    public abstract void onConfirm();

    public abstract int getIconRes();

    /**
     * Notified after the subclass action, so the listener sees the picture already changed.
     */
    public interface OnConfirmListener {
        void onConfirmed();
    }
}
