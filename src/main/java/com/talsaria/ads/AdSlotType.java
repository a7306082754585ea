/*
 * Slot kinds used to look up placement switches; Express is the kind the banner placements are
 * checked with.
 */
package com.talsaria.ads;

/**
 * The kinds of ad slots the app has.
 */
public final class AdSlotType {
    public enum Kind {
        Interstitial, Express, Reward
    }
}
