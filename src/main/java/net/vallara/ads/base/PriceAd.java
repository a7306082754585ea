/*
 * A single-method type that an adapter implements to expose its current bid.
 */
package net.vallara.ads.base;

/**
 * An adapter that bids: its price takes the place of the configured CPM.
 */
public interface PriceAd {
    double getPrice();
}
