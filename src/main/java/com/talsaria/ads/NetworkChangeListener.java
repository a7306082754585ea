/*
 * Reloads a banner whenever a network event arrives, but only while some network is available.
 */
package com.talsaria.ads;

import com.tormerio.commons.util.Event;
import com.tormerio.commons.event.EventListener;
import com.talsaria.network.NetworkState;

public final class NetworkChangeListener implements EventListener {
    final BannerAd banner;

    public NetworkChangeListener(BannerAd banner) {
        this.banner = banner;
    }

    @Override
    public void onReceive(String s, Event b) {
        // A network type other than NETWORK_NO counts as connected, so any such network triggers
        // banner.load(), which ignores the call if an ad is already loaded or loading.
        if (NetworkState.getType() != NetworkState.NetworkType.NETWORK_NO) {
            banner.load();
        }
    }
}
