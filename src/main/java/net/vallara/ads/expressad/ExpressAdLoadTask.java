/*
 * Wraps one adapter load. The adapter reports generic Ads, and this task converts each through
 * ExpressAdAdapter.toExpressAd with the controller's placement before passing the list on.
 * Failures reach the express callback unchanged.
 */
package net.vallara.ads.expressad;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.Ad;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.placement.AdAdapter;

/**
 * Fetches a single ad from the adapter and hands it to the express callback.
 */
final class ExpressAdLoadTask implements Runnable {
    final ExpressAdAdapter adapter;
    final ExpressAdAdapter.ExpressCallback callback;
    final int count;

    ExpressAdLoadTask(ExpressAdAdapter adapter, ExpressAdAdapter.ExpressCallback callback) {
        this.adapter = adapter;
        this.callback = callback;
        // Always fetches exactly one ad.
        count = 1;
    }

    @Override
    public void run() {
        AdAdapter.AdLoadCallback expressCallback;
        if (callback != null) {
            expressCallback = new AdAdapter.AdLoadCallback() {
                @Override
                public void onLoaded(List<Ad> ads) {
                    // A new list for each result, so the callback owns what it receives.
                    final List<AcbExpressAd> expressAds = new ArrayList<AcbExpressAd>();
                    for (Ad ad : ads) {
                        // Null ads are dropped, but a non-null ad of an unknown kind still adds
                        // null to the list.
                        if (ad != null) {
                            // The placement is read when the result arrives, not when the task was
                            // made.
                            expressAds.add(ExpressAdAdapter.toExpressAd(ad, adapter.getController().placement));
                        }
                    }
                    // Called even when nothing survives the filter: a result of [null] reaches the
                    // callback as an empty list.
                    callback.onLoaded(expressAds);
                }

                @Override
                public void onFailed(ErrorInfo errorInfo) {
                    callback.onFailed(errorInfo);
                }
            };

        } else {
            // With no callback the fetch still runs, and its result is not delivered.
            expressCallback = null;
        }
        adapter.load(count, expressCallback);
    }
}
