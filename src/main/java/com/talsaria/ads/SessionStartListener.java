/*
 * Calls the banner's load() on every session-start event, without looking at the event name or
 * payload.
 */
package com.talsaria.ads;

import com.tormerio.commons.util.Event;
import com.tormerio.commons.event.EventListener;

public final class SessionStartListener implements EventListener {
    final BannerAd banner;

    public SessionStartListener(BannerAd banner) {
        this.banner = banner;
    }

    @Override
    public void onReceive(String s, Event b) {
        banner.load();
    }
}
