package net.vallara.ads.expressad.binding;

/**
 * Flashes the bound action view; flashBubble must be set by bindViews before this runs.
 */
public final class A2Closure2 implements Runnable {
    final NativeAdBinder binder;

    public A2Closure2(NativeAdBinder nativeAdBinder) {
        this.binder = nativeAdBinder;
    }

    @Override
    public final void run() {
        this.binder.flashBubble.flash();
    }
}
