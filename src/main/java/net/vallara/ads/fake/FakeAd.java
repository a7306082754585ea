/*
 * A native ad whose texts are fixed. The title is always "Test Ad", the call to action is "OK",
 * and the body names the placement. Subtitle, icon URL and image URL are all empty strings.
 */
package net.vallara.ads.fake;

import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AdItem;

/**
 * A test ad with texts only; it fills native, express and interstitial slots.
 */
public final class FakeAd extends AcbNativeAd {
    public FakeAd(AdItem item) {
        super(item);
    }

    @Override
    public String getTitle() {
        return "Test Ad";
    }

    @Override
    public String getBody() {
        // config comes from the superclass. With placementName "home" the body reads "Test ad for
        // home".
        return "Test ad for " + config.placementName;
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public String getCallToAction() {
        return "OK";
    }

    @Override
    public String getIconUrl() {
        return "";
    }

    @Override
    public String getImageUrl() {
        return "";
    }
}
