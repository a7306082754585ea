/*
 * Counts finished flashes on the binder and reposts the binder's showTask after the configured
 * interval, so flashes repeat until shownCount reaches animationCount. The count is kept on the
 * binder, not here, so everything that uses that binder shares it. This listener never resets it.
 */
package net.vallara.ads.expressad.binding;

import net.vallara.ads.base.AdItem;
import net.vallara.ads.expressad.UI.FlashBubbleTextView;

/**
 * After each flash, schedules the next one until the repeat limit is reached.
 */
public final class FlashRepeatListener implements FlashBubbleTextView.OnFlashListener {
    final NativeAdBinder binder;
    /**
     * Gives the repeat limit, animationCount, and the gap between flashes, animationInterval.
     */
    final AdItem.FlashButton config;

    public FlashRepeatListener(NativeAdBinder nativeAdBinder, AdItem.FlashButton cVar) {
        this.binder = nativeAdBinder;
        this.config = cVar;
    }

    @Override
    public final void onFlashEnd() {
        // A negative limit repeats without end
        if (this.config.animationCount >= 0) {
            // With a limit of 3, the third finished flash stops further posts; a limit of 0 still
            // stops after the first.
            this.binder.shownCount = this.binder.shownCount + 1;
            if (this.binder.shownCount >= this.config.animationCount) {
                return;
            }
        }
        // The handler is cleared on release, so no flash is posted after that.
        if (this.binder.handler != null) {
            this.binder.handler.postDelayed(this.binder.showTask, this.config.animationInterval);
        }
    }
}
