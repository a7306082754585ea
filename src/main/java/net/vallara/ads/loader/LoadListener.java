/*
 * Callbacks for one splash ad load: the loaded ad, a failure's error, or display.
 */
package net.vallara.ads.loader;

import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.common.util.ErrorInfo;

public interface LoadListener {
    void onAdLoaded(AcbSplashAd acbSplashAds);

    void onAdFailed(ErrorInfo errorInfo);

    void onAdShown(AcbSplashAd acbSplashAds);
}
