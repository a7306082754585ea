/*
 * Presents a rewarded test ad as a full-screen black dialog with centered text. It reports the
 * ad's lifecycle through the base class: shown when the dialog appears, then reward earned and
 * closed when it is dismissed.
 */
package net.vallara.ads.fake;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;

import net.vallara.ads.base.AcbRewardedAd;
import net.vallara.ads.base.AdItem;

/**
 * A test rewarded ad: a full-screen text; closing it after it was shown pays the reward.
 */
public final class FakeRewardedVideoAd extends AcbRewardedAd {
    public FakeRewardedVideoAd(AdItem item) {
        super(item);
    }

    @Override
    public void present(Activity activity) {
        TextView view = new TextView(activity);
        view.setText("Test Rewarded Ad");
        view.setGravity(Gravity.CENTER);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(view);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                notifyRewardedAdShown();
            }
        });
        // Any dismissal pays the reward, including the back key. Within this listener, earned is
        // always reported before closed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                notifyRewardEarned();
                notifyRewardedAdClosed();
            }
        });
        // The listeners are set before show, so the shown notification is not missed.
        dialog.show();
    }
}
