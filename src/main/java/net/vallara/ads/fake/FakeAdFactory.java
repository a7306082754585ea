/*
 * Builds the ad item for the test vendor: a one-entry map with vendor "Fake", passed to
 * AdItem.create with the placement and a null third argument.
 */
package net.vallara.ads.fake;

import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.base.AdItem;

/**
 * The vendor entry of the test ads that the debug test modes put in place of real ones.
 */
public final class FakeAdFactory {
    public static AdItem create(String placement) {
        Map<String, Object> map = new HashMap<>();
        map.put("vendor", "Fake");
        return AdItem.create(map, placement, null);
    }
}
