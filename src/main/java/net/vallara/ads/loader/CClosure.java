package net.vallara.ads.loader;

import net.vallara.ads.base.AdErrors;

/**
 * Runnable that fails the loader with error 4, used as its timeout.
 */
public final class CClosure implements Runnable {
    final WaterfallLoader loader;

    public CClosure(WaterfallLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.fail(AdErrors.create(4));
    }
}
