/*
 * Runnable that plays one flash on the binder's flashBubble. It reads the field each time it runs,
 * so the view bound most recently is the one that flashes.
 */
package net.vallara.ads.expressad.binding;

/**
 * Flashes the bound action view; flashBubble must be set by bindViews before this runs.
 */
public final class BubbleFlashTask implements Runnable {
    final NativeAdBinder binder;

    public BubbleFlashTask(NativeAdBinder nativeAdBinder) {
        this.binder = nativeAdBinder;
    }

    @Override
    public final void run() {
        this.binder.flashBubble.flash();
    }
}
