package com.talsaria.ads;

import com.talsaria.network.NetworkState;

/**
 * Retries the banner load on "cg_network_changed", but only when some network is present.
 */
public final class NetworkChangeListener implements com.tormerio.commons.e.c {
    final BannerAd banner;

    public NetworkChangeListener(BannerAd banner) {
        this.banner = banner;
    }

    @Override
    public void a(String s, com.tormerio.commons.f.c b) {
        if (NetworkState.getType() != NetworkState.NetworkType.NETWORK_NO) {
            banner.load();
        }
    }
}
