/*
 * Shows the login-over layout with thumbnails of up to three reward pictures, a count of all
 * rewards, and an extra tip when fewer rewards were given than the remotely configured login
 * count. create stores the list and shows the dialog. bindViews looks up the views and wires the
 * close button to dismiss. scheduleShow then fills those views from the list, so it depends on
 * bindViews having run first.
 */
package com.norsalix.game.colorfy.dialog.logindialogs;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.art.color.number.coloring.book.cn.R;
import com.talsaria.localization.LocalizedTextView;
import com.norsalix.game.colorfy.activities.view.ScaledImageView;
import com.norsalix.game.colorfy.config.RemoteConfig;
import com.norsalix.game.colorfy.dialog.BaseDialog;
import com.norsalix.game.colorfy.dialog.ThumbnailBinder;
import com.norsalix.game.colorfy.model.PictureInfo;

import java.util.ArrayList;
import java.util.List;

public final class RewardOverDialog extends BaseDialog {
    private ScaledImageView firstPicture;
    private ScaledImageView secondPicture;
    private ScaledImageView thirdPicture;
    private LocalizedTextView countText;
    private LocalizedTextView newPicText;
    private View overTipsView;
    /**
     * Replaced by the list passed to create; it must not be null, since scheduleShow calls size on
     * it.
     */
    private List<PictureInfo> rewards = new ArrayList<PictureInfo>();

    public static RewardOverDialog create(FragmentManager fragmentManager,
                                          List<PictureInfo> rewardInfos) {
        RewardOverDialog dialog = new RewardOverDialog();
        // The list is assigned before show, so it is in place by the time the dialog builds and
        // fills its views.
        dialog.rewards = rewardInfos;
        dialog.show(fragmentManager, "");
        return dialog;
    }

    @Override
    public void bindViews(View parent) {
        TextView closeBtn = (TextView) parent.findViewById(R.id.login_dialog_close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        firstPicture = (ScaledImageView) parent.findViewById(R.id.picture_item_bg);
        secondPicture = (ScaledImageView) parent.findViewById(R.id.picture_second_item_bg);
        thirdPicture = (ScaledImageView) parent.findViewById(R.id.picture_third_item_bg);
        countText = (LocalizedTextView) parent.findViewById(R.id.login_dialog_get_count);
        overTipsView = parent.findViewById(R.id.login_dialog_over_tips);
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
        // Each slot is bound only if the list reaches that index and the entry is non-null;
        // entries past the third are counted but not shown.
        if (rewards.size() > 0 && rewards.get(0) != null)
            ThumbnailBinder.bind(rewards.get(0), getDialog().getContext(), firstPicture);
        if (rewards.size() > 1 && rewards.get(1) != null)
            ThumbnailBinder.bind(rewards.get(1), getDialog().getContext(), secondPicture);
        if (rewards.size() > 2 && rewards.get(2) != null) {
            ThumbnailBinder.bind(rewards.get(2), getDialog().getContext(), thirdPicture);
        }
        countText.setLocalizedFormat("100116", new Object[]{"" + rewards.size()});
        // For example, with two rewards and a configured login count of 3, the tip view becomes
        // visible and the heading text is replaced; with three or more rewards both keep their
        // layout state.
        if (rewards.size() < RemoteConfig.getLoginCount()) {
            overTipsView.setVisibility(View.VISIBLE);
            newPicText.setLocalizedText("100118", getResources().getString(R.string.login_over_dialog_title_default));
        }
    }
}
