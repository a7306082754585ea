package com.talsaria.ads;

/**
 * Reloads the banner whenever a "hs.app.session.SESSION_START" event arrives; BannerAd.destroy()
 * unregisters it.
 */
public final class SessionStartListener implements com.tormerio.commons.e.c {
    final BannerAd banner;

    public SessionStartListener(BannerAd banner) {
        this.banner = banner;
    }

    @Override
    public void a(String s, com.tormerio.commons.f.c b) {
        banner.load();
    }
}
