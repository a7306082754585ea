/*
 * Process-wide loader for the express ad type. Its one instance is created lazily through
 * getInstance, and adapters ask it for their controllers. createAdapter makes a fresh adapter per
 * call, and createAd builds a fake ad from an ad name.
 */
package net.vallara.ads.expressad;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.Ad;
import net.vallara.ads.fake.FakeAd;
import net.vallara.ads.fake.FakeAdFactory;
import net.vallara.ads.placement.AdLoader;
import net.vallara.ads.placement.AdType;

public final class ExpressAdLoader extends AdLoader {
    boolean initialized;
    public boolean useVendorAdLayout;

    public static ExpressAdAdapter createAdapter(String placementName) {
        return new ExpressAdAdapter(placementName);
    }

    private static ExpressAdLoader instance;

    /**
     * Synchronized so two first callers cannot create two instances.
     */
    public static synchronized ExpressAdLoader getInstance() {
        if (instance == null) {
            instance = new ExpressAdLoader();
        }
        return instance;
    }

    private ExpressAdLoader() {
        super(AdType.EXPRESS);
    }

    @Override
    public Ad createAd(String adName) {
        return new FakeAd(FakeAdFactory.create(adName));
    }

    @Override
    public <T extends Ad> List<T> convert(List<Ad> ads) {
        return new ArrayList<>();
    }
}
