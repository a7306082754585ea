/*
 * Provides the single native-ad loader for AdType.NATIVE. It narrows loaded ads to the native
 * kind, hands out the standby placement, and creates test ads from FakeAdFactory.
 */
package net.vallara.ads.nativead;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.fake.FakeAd;
import net.vallara.ads.fake.FakeAdFactory;
import net.vallara.ads.placement.AdLoader;
import net.vallara.ads.placement.AdPlacementController;
import net.vallara.ads.placement.AdType;

public final class NativeAdProvider extends AdLoader {
    private static NativeAdProvider instance;

    private NativeAdProvider() {
        super(AdType.NATIVE);
    }

    /**
     * Lazily creates the one instance. The synchronized method keeps concurrent first calls from
     * creating two.
     */
    public static synchronized NativeAdProvider getInstance() {
        if (instance == null) {
            instance = new NativeAdProvider();
        }
        return instance;
    }

    @Override
    public final <T extends Ad> List<T> convert(List<Ad> list) {
        List arrayList = new ArrayList<>();
        for (Ad ad : list) {
            if (ad instanceof AcbNativeAd) {
                arrayList.add((AcbNativeAd) ad);
            }
        }
        return arrayList;
    }

    /**
     * Looks up the placement named "AcbAdsNativeStandby" using the application context.
     */
    public final AdPlacementController getStandbyAd() {
        return getPlacement(AppContext.getContext(), "AcbAdsNativeStandby");
    }

    @Override
    public final Ad createAd(String str) {
        return new FakeAd(FakeAdFactory.create(str));
    }
}
