/*
 * Turns one placement's ads into a single ad log line, headed by the placement name; callers share
 * the one recorder that getInstance returns.
 */
package net.vallara.record;

import java.util.List;

import net.vallara.ads.base.Ad;
import net.vallara.ads.common.util.Logger;

/**
 * Writes the ads that a placement got to the ad log.
 */
public final class AdRecorder {
    private static final AdRecorder instance = new AdRecorder();

    public static AdRecorder getInstance() {
        return instance;
    }

    public void record(String placement, List<Ad> ads) {
        StringBuilder builder = new StringBuilder(placement).append(":");
        for (Ad ad : ads) {
            // Each ad adds a space and its info, so ads a and b at placement p log "p: a b", and
            // an empty list logs just "p:".
            builder.append(" ").append(ad.getAdinfo());
        }
        Logger.logAd(builder.toString());
    }
}
