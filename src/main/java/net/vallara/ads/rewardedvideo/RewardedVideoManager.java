/*
 * Lazily created singleton AdLoader for the rewarded-video ad type, built under a class lock.
 * convert filters a mixed ad list down to AcbRewardedAd instances, and createAd passes
 * FakeAdFactory.create(name) into a new FakeRewardedVideoAd.
 */
package net.vallara.ads.rewardedvideo;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AcbRewardedAd;
import net.vallara.ads.fake.FakeAdFactory;
import net.vallara.ads.fake.FakeRewardedVideoAd;
import net.vallara.ads.placement.AdLoader;
import net.vallara.ads.placement.AdType;

public class RewardedVideoManager extends AdLoader {
    private static RewardedVideoManager instance;
    private static Class[] adClasses;

    private RewardedVideoManager() {
        super(AdType.REWARDED_VIDEO);
    }

    public static RewardedVideoManager getInstance() {
        if (instance == null) {
            synchronized (RewardedVideoManager.class) {
                if (instance == null) {
                    instance = new RewardedVideoManager();
                }
            }
        }
        return instance;
    }

    public static void setAdClasses(Class... cls) {
        adClasses = cls;
    }

    @Override
    public final <T extends Ad> List<T> convert(List<Ad> list) {
        List<T> tmpList = new ArrayList<>();
        for (Ad ad : list) {
            if (ad instanceof AcbRewardedAd) {
                tmpList.add((T) ad);
            }
        }
        return tmpList;
    }

    @Override
    public final Ad createAd(String name) {
        return new FakeRewardedVideoAd(FakeAdFactory.create(name));
    }
}
