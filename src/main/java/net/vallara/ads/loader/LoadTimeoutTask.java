/*
 * Runnable that calls fail on its WaterfallLoader with the error from AdErrors.create(4). Posting
 * it with a delay sets a deadline for the load.
 */
package net.vallara.ads.loader;

import net.vallara.ads.base.AdErrors;

/**
 * Runnable that fails the loader with error 4, used as its timeout.
 */
public final class LoadTimeoutTask implements Runnable {
    final WaterfallLoader loader;

    public LoadTimeoutTask(WaterfallLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.fail(AdErrors.create(4));
    }
}
