/*
 * Loads one Baidu native ad for an AdItem and hands it to the framework as a BaiducnNativeAd.
 * onLoad posts all of its work to the main handler. There it checks the placement ids and vendor
 * enabling, then builds an a_2 from the first placement id and a callback, and sends it the
 * request built by f.a_2 with g set to 1. The callback ends each load through onLoadFailed or
 * through notifyAdsLoaded with a one-element list.
 */
package net.vallara.ads.adadapter.BaiducnNativeAdapter;

import android.content.Context;
import android.util.Log;

import com.baidu.a.a.a_2;
import com.baidu.a.a.d;
import com.baidu.a.a.e;
import com.baidu.a.a.f;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAdapter;
import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.AdPlacementUtils;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.ThreadHub;

/**
 * The Class BaiducnNativeAdapter is baidu CN Native adapter
 */
public class BaiducnNativeAdapter extends AcbAdapter {
    /**
     * Instantiates a new baidu native adapter

     * @param adItem adItem parameter
     */
    public BaiducnNativeAdapter(Context context, AdItem adItem) {
        super(context, adItem);
    }
    
    /**
     * Inits the sdk.

     * @return true, if successful
     */
    public static boolean initSDK( Context application ) {
        return true;
    }

    /* (non-Javadoc)
     * @see net.vallara.ads.base.AcbAdapter#configureLoadLimits()
     */
    @Override
    public final void configureLoadLimits() {
        adItem.setLoadLimits(20, 1);
    }

    /* (non-Javadoc)
     * @see net.vallara.ads.base.AcbAdapter#onLoad()
     */
    @Override
    public final void onLoad() {
        ThreadHub.ThreadHubHolder.getInstance().mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                // These checks run inside the posted Runnable, so even an immediate failure
                // reaches onLoadFailed later, on the main thread, not during the onLoad call.
                if(adItem.placementIds.length <= 0) {
                    Logger.error("Baidu native Adapter onLoad() must have plamentId");
                    onLoadFailed(AdErrors.create(15));
                    return;
                }
                if (!AdPlacementUtils.isEnabled(context, adItem.vendor)) {
                    onLoadFailed(AdErrors.create(14));
                    return;
                }

                try {
                    // Only the first placement id is used, and any further ids in the array are
                    // ignored.
                    final String plamentId = adItem.placementIds[0];
                    a_2 baiduMob = new a_2(context, plamentId, new a_2.a_3() {
                        @Override
                        public void a(d reason) {
                            Logger.debug("onNativeFail reason:" + reason.name());
                            onLoadFailed(AdErrors.create("BaiducnNativeAdapter", "onAdFailed"));
                        }

                        @Override
                        public void a(List<e> responses) {
                            // Only the first response is wrapped even when several arrive. A null
                            // or empty list counts as a failure with error 20.
                            if(null != responses && !responses.isEmpty()) {
                                ArrayList<Ad> ads = new ArrayList<>();
                                ads.add(new BaiducnNativeAd(adItem, responses.get(0)));
                                notifyAdsLoaded(ads);
                            } else {
                                Logger.debug("baidu ad is null or empty");
                                onLoadFailed(AdErrors.create(20));
                            }
                        }
                    });
                    f.a_2 reqBuilder = new f.a_2();
                    reqBuilder.g = 1;
                    baiduMob.a(reqBuilder.a());

                } catch (Exception e)
                {
                    // Any exception while building or sending the request becomes error 9 carrying
                    // the full stack trace text, so it is reported to the framework instead of
                    // propagating out of the Runnable on the main thread.
                    onLoadFailed(AdErrors.create(9, "Unexpected exception " + Log.getStackTraceString(e)));
                }
            }
        });
    }
}
