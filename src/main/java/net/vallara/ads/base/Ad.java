/*
 * Base of all loaded ads. The constructor fixes the expiry time from the vendor entry, and
 * setAdExpireListener schedules a callback on the main thread for that time. release cancels the
 * callback, drops both listeners and calls the subclass's doRelease once.
 */
package net.vallara.ads.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import net.vallara.ads.common.util.Logger;

/**
 * Base of every loaded ad: its vendor entry, its CPM and expiry, and a release that runs once.
 */
public abstract class Ad {

    public interface AdExpireListener {
        void onExpired(Ad ad);
    }

    public interface AdCacheExpireListener {
        void onCacheExpired(Ad ad);
    }

    protected final AdItem config;
    private final long expiredTime;
    /**
     * A main-thread handler, so the expiry callback always runs on the main thread, whichever
     * thread set the listener.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdExpireListener expireListener;
    private AdCacheExpireListener cacheExpireListener;
    private boolean released;
    private String uiTag;

    private final Runnable expireTask = new Runnable() {
        @Override
        public void run() {
            AdExpireListener listener = expireListener;
            if (listener != null) {
                listener.onExpired(Ad.this);
            }
        }
    };

    protected Ad(AdItem config) {
        this.config = config;
        // With the default 3600 s, expiry falls 3 600 000 ms after the ad is built, not after it
        // is shown.
        this.expiredTime = System.currentTimeMillis() + config.expireTimeInSecond * 1000L;
    }

    public AdItem getVendorConfig() {
        return config;
    }

    public AdItem.VendorInfo getVendor() {
        return config.vendor;
    }

    public float getCpmInfo() {
        return config.cpm;
    }

    public long getExpiredTime() {
        return expiredTime;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiredTime;
    }

    /** The activity the ad was loaded for, when the vendor ties it to one. */
    public Activity getLoadActivity() {
        return null;
    }

    public String getPackageName() {
        return "";
    }

    public String getAdinfo() {
        // For example "Foo(123, cpm 1.5) @feed" with a tag, or only the display name without one.
        return config.getDisplayName() + (uiTag == null ? "" : " @" + uiTag);
    }

    /** Same vendor entry and same package: the pool keeps only one of such ads. */
    public boolean equalsAd(Ad other) {
        // The default package name is "", so two ads of the same vendor name that both keep the
        // default always match.
        return other != null && other.config.vendor.name.equals(config.vendor.name)
                && other.getPackageName() != null && other.getPackageName().equals(getPackageName());
    }

    public void preLoadIcon() {
    }

    public void preLoadImage() {
    }

    public void setUITag(String uiTag) {
        this.uiTag = uiTag;
    }

    /** Told once, when the ad's expiry time has passed. */
    public void setAdExpireListener(AdExpireListener listener) {
        expireListener = listener;
        // Any earlier schedule is removed first, so replacing the listener never fires twice, and
        // passing null cancels the callback.
        handler.removeCallbacks(expireTask);
        if (listener != null) {
            // An ad already past its expiry gets delay 0, so the listener runs on the next turn of
            // the main loop.
            handler.postDelayed(expireTask, Math.max(expiredTime - System.currentTimeMillis(), 0));
        }
    }

    public void setAdCacheExpireListener(AdCacheExpireListener listener) {
        cacheExpireListener = listener;
    }

    /** For vendors whose own cache drops the ad before its expiry time. */
    protected void notifyCacheExpired() {
        AdCacheExpireListener listener = cacheExpireListener;
        if (listener != null) {
            listener.onCacheExpired(this);
        }
    }

    public void release() {
        // A second release does nothing, so doRelease runs at most once.
        if (released) {
            return;
        }
        released = true;
        handler.removeCallbacks(expireTask);
        expireListener = null;
        cacheExpireListener = null;
        Logger.debug("Ad", "release " + config.getDisplayName());
        doRelease();
    }

    /** Frees the vendor's ad; runs once. */
    public void doRelease() {
    }
}
