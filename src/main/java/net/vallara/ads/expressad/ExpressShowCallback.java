/*
 * Handles an express ad's shown event for its view. The view's listener is told first, then the
 * current ad is marked for refresh, and ads whose vendor name ends in express or banner are
 * tracked.
 */
package net.vallara.ads.expressad;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.common.analytics.AnalyticsUtils;

final class ExpressShowCallback implements AcbExpressAd.ShowCallback
{
    final ExpressAdView owner;

    ExpressShowCallback(ExpressAdView adView)
    {
        owner = adView;
    }

    @Override
    public final void onShown()
    {
        if (owner.listener != null)
            owner.listener.onShown();
        // Set before the vendor check, so every shown ad is marked for refresh whatever its
        // vendor.
        owner.currentAd.forceRefresh = true;
        // A null vendor name would throw here before the emptiness check below can help.
        String vendor = owner.currentAd.ad.getVendor().name.toLowerCase(Locale.ENGLISH);
        if (!TextUtils.isEmpty(vendor) && (vendor.endsWith("express") || vendor.endsWith("banner")))
        {
            Map<String, Object> map = new HashMap<>();
            // The vendor config key is the parameter name, with an empty value.
            map.put(owner.currentAd.ad.getVendorConfig().key, "");
            // The same event is tracked twice, once with the vendor key map and once with no
            // parameters.
            AnalyticsUtils.track("lib_3", map);
            AnalyticsUtils.track("lib_3", null);
        }
    }
}
