/*
 * Shows up to three reward thumbnails with a congratulation headline, a reward count and a Claim
 * button. create stores the list and shows the dialog, and bindViews finds the views and makes the
 * button dismiss the dialog. scheduleShow, which needs those fields, then fills them in. Unlike
 * RewardOverDialog, which uses the same layout, it always sets its own headline and button texts
 * and never touches the tip view.
 */
package com.norsalix.game.colorfy.dialog.loginover;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.art.color.number.coloring.book.cn.R;
import com.talsaria.localization.LocalizedTextView;
import com.norsalix.game.colorfy.activities.view.ScaledImageView;
import com.norsalix.game.colorfy.dialog.BaseDialog;
import com.norsalix.game.colorfy.dialog.ThumbnailBinder;
import com.norsalix.game.colorfy.model.PictureInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows up to three reward pictures with a claim button.
 */
public final class RewardClaimDialog extends BaseDialog {
    private ScaledImageView firstPicture;
    private ScaledImageView secondPicture;
    private ScaledImageView thirdPicture;
    private LocalizedTextView countText;
    private LocalizedTextView newPicText;
    private LocalizedTextView closeButton;
    /**
     * Replaced by the list passed to create; it must not be null, since scheduleShow calls size on
     * it.
     */
    private List<PictureInfo> rewards = new ArrayList<PictureInfo>();

    public static RewardClaimDialog create(FragmentManager fragmentManager,
                                           List<PictureInfo> rewardInfos) {
        RewardClaimDialog dialog = new RewardClaimDialog();
        dialog.rewards = rewardInfos;
        dialog.show(fragmentManager, "");
        return dialog;
    }

    @Override
    public void bindViews(View parent) {
        closeButton = (LocalizedTextView) parent.findViewById(R.id.login_dialog_close_btn);
        // Tapping Claim only dismisses the dialog; nothing here records the claim.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        firstPicture = (ScaledImageView) parent.findViewById(R.id.picture_item_bg);
        secondPicture = (ScaledImageView) parent.findViewById(R.id.picture_second_item_bg);
        thirdPicture = (ScaledImageView) parent.findViewById(R.id.picture_third_item_bg);
        countText = (LocalizedTextView) parent.findViewById(R.id.login_dialog_get_count);
        newPicText = (LocalizedTextView) parent.findViewById(R.id.login_dialog_new_pic);
    }

    @Override
    public void readArguments(Bundle bundle) {

    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_login_over;
    }

    @Override
    public void scheduleShow() {
        // Slots are filled in order and skipped when the list is shorter or the entry is null; for
        // example, two rewards fill the first two images and leave the third as laid out, while
        // the count still reads 2.
        if (rewards.size() > 0 && rewards.get(0) != null)
            ThumbnailBinder.bind(rewards.get(0), getDialog().getContext(), firstPicture);
        if (rewards.size() > 1 && rewards.get(1) != null)
            ThumbnailBinder.bind(rewards.get(1), getDialog().getContext(), secondPicture);
        if (rewards.size() > 2 && rewards.get(2) != null)
            ThumbnailBinder.bind(rewards.get(2), getDialog().getContext(), thirdPicture);
        countText.setLocalizedFormat("100138", new Object[]{"" + rewards.size()});
        newPicText.setLocalizedText("100137", "Congratulations");
        closeButton.setLocalizedText("100139", "Claim");
    }
}
