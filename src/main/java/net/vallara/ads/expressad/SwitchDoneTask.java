/*
 * Finishes an ad switch on the ExpressAdView. It may start the call-to-action flash on the new
 * native ad, then releases the replaced ad, tells the listener the view is ready and resets the
 * switching state. shownAd is the ad being replaced and may be null.
 */
package net.vallara.ads.expressad;

import android.os.Handler;

import net.vallara.ads.base.AdItem;
import net.vallara.ads.expressad.binding.BubbleFlashTask;
import net.vallara.ads.expressad.binding.FlashRepeatListener;
import net.vallara.ads.expressad.binding.NativeAdBinder;

final class SwitchDoneTask implements Runnable
{
    final ExpressAdView owner;
    final ExpressAdView.ShownAd shownAd;

    SwitchDoneTask(ExpressAdView adView, ExpressAdView.ShownAd shown)
    {
        owner = adView;
        shownAd = shown;
    }

    @Override
    public final void run()
    {
        // Bubble animation applies only when the current ad is a native binder that has not been
        // released and has a bubble view.
        Object topAd = owner.currentAd.ad;
        if (topAd instanceof NativeAdBinder)
        {
            NativeAdBinder binder = (NativeAdBinder) topAd;
            if (!binder.released && binder.flashBubble != null)
            {
                AdItem.FlashButton bub = binder.getVendorConfig().getBubbleConfig();
                if (bub.enable)
                {
                    // Set before play so the bubble dot is drawn from the first flash on.
                    binder.flashBubble.setNeedBubble(bub.needBubble);
                    binder.flashBubble.play();

                    // The handler binds to the looper of the thread running this task, so this
                    // must run on a looper thread.
                    binder.handler = new Handler();
                    // Created and stored on the binder, but not posted here.
                    binder.showTask = new BubbleFlashTask(binder);

                    // Hears the end of every flash, together with the binder and its bubble
                    // config.
                    binder.flashBubble.setAnimationStateListener(new FlashRepeatListener(binder, bub));
                }
            }
        }
        // The previously shown ad is released only after the switch animation finishes, and its
        // animator listener is cleared so it does not fire again.
        if (shownAd != null)
        {
            shownAd.ad.release();
            shownAd.view.animate().setListener(null);
        }
        if (owner.listener != null)
            owner.listener.onReady();
        // Runs last so the listener sees onReady before the view leaves its switching state.
        owner.resetSwitching();
    }
}
