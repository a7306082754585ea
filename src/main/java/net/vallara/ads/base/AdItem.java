/*
 * Parses one vendor entry of a placement config into public fields that adapters and loaders read
 * and may change. create reads the map with defaults and lower limits. The placement's common
 * config supplies the ad type, the size and the call-to-action flash settings. setLoadLimits lets
 * an adapter tighten its own load before AcbAdapter arms the timeout.
 */
package net.vallara.ads.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.common.util.JsonUtils;
import net.vallara.ads.placement.AdConfig;

/**
 * One vendor entry of a mixing-pool group ("idsList" item of a placement config): which vendor
 * adapter loads it, with which vendor placement ids, at what CPM and priority.
 */
public final class AdItem {

    public static final class VendorInfo {
        public final String name;
        private final int minShowSeconds;

        VendorInfo(String name, int minShowSeconds) {
            this.name = name;
            this.minShowSeconds = minShowSeconds;
        }

        public int getMinShowSeconds() {
            return minShowSeconds;
        }
    }

    public static final class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Call-to-action flash: enable, bubble, how many flashes (negative: no end) and the gap
     * between them in ms.
     */
    public static final class FlashButton {
        public boolean enable;
        public boolean needBubble;
        public int animationCount;
        public int animationInterval;
    }

    public String placementName;
    public VendorInfo vendor;
    public String adType;
    public String key;
    /**
     * Never null after create; empty when the entry lists no ids.
     */
    public String[] placementIds;
    public float cpm;
    public int count;
    public boolean bidder;
    public int priority;
    public int loadCount;
    public int loadTimeoutSeconds;
    public int expireTimeInSecond;
    public float preemptCpmRatio;
    public AdConfig.MixingPoolItem mixingPoolItem;
    public Map<String, ?> params;
    public Map<String, ?> baseConfig;
    private AdConfig.VendorCommonConfig commonConfig;

    private AdItem() {
    }

    /**
     * Returns null for an item without a vendor name.
     */
    public static AdItem create(Map<String, ?> map, String placementId, AdConfig.VendorCommonConfig commonConfig) {
        String vendorName = JsonUtils.getString(map, "vendor");
        // AcbAdapter.create needs the vendor name to find an adapter, so an entry without one is
        // dropped by returning null.
        if (vendorName == null || vendorName.isEmpty()) {
            return null;
        }
        AdItem item = new AdItem();
        item.baseConfig = map;
        item.placementName = placementId;
        item.commonConfig = commonConfig;
        item.adType = commonConfig == null ? null : commonConfig.adType;
        item.vendor = new VendorInfo(vendorName, JsonUtils.getInt(map, 0, "minShowTimeInSecond"));
        item.key = vendorName.toLowerCase();
        List<String> ids = new ArrayList<>();
        List<?> idList = JsonUtils.getList(map, "placementIds");
        if (idList != null) {
            for (Object id : idList) {
                if (id != null) {
                    // Null ids are skipped and the rest are turned into strings, so a number 123
                    // in the config becomes "123".
                    ids.add(String.valueOf(id));
                }
            }
        }
        item.placementIds = ids.toArray(new String[0]);
        item.cpm = JsonUtils.getFloat(map, 0f, "cpm");
        // A lower limit of 1: a configured 0 or -2 gives 1, and a missing value gives 1 too.
        item.count = Math.max(JsonUtils.getInt(map, 1, "count"), 1);
        item.bidder = JsonUtils.getBoolean(map, false, "bidder");
        item.priority = JsonUtils.getInt(map, 0, "priority");
        item.loadCount = Math.max(JsonUtils.getInt(map, 1, "loadCount"), 1);
        // The defaults are a 30 s load timeout and a 3600 s expiry; a configured 0 timeout means
        // AcbAdapter arms no timer.
        item.loadTimeoutSeconds = JsonUtils.getInt(map, 30, "loadTimeoutInSecond");
        item.expireTimeInSecond = JsonUtils.getInt(map, 3600, "expireTimeInSecond");
        item.preemptCpmRatio = JsonUtils.getFloat(map, 1.0f, "preemptCpmRatio");
        Map<String, ?> params = JsonUtils.getMap(map, "params");
        // A missing params map becomes an empty one, so adapters can read it without a null check.
        item.params = params == null ? new HashMap<String, Object>() : params;
        return item;
    }

    public static AdItem copyForPlacement(Map<String, ?> baseConfig, String placementId, AdConfig.VendorCommonConfig commonConfig) {
        // Parses the base map again, so each placement gets its own AdItem whose fields can change
        // separately.
        return create(baseConfig, placementId, commonConfig);
    }

    /**
     * Adapters cap their own loads: the load timeout in seconds and the most ads one load asks
     * for.
     */
    public void setLoadLimits(int loadTimeoutSeconds, int maxLoadCount) {
        // The timeout is always replaced, but loadCount is only lowered: with loadCount 5 and a
        // max of 3 it becomes 3, and with 2 it stays 2.
        this.loadTimeoutSeconds = loadTimeoutSeconds;
        if (loadCount > maxLoadCount) {
            loadCount = maxLoadCount;
        }
    }

    public String getName() {
        return vendor.name;
    }

    public String getDisplayName() {
        // For vendor "Foo", first id "123" and cpm 1.5 this gives "Foo(123, cpm 1.5)"; without ids
        // the part before the comma is empty.
        return vendor.name + "(" + (placementIds.length > 0 ? placementIds[0] : "") + ", cpm " + cpm + ")";
    }

    /** The configured size; 0 x 0 for ad kinds without one. */
    public Size getSize() {
        // Returns a new 0 x 0 Size on each call when no size is configured.
        return commonConfig == null || commonConfig.size == null ? new Size(0, 0) : commonConfig.size;
    }

    public FlashButton getBubbleConfig() {
        // Without config, returns a new FlashButton with everything off and counts at 0.
        return commonConfig == null || commonConfig.flashButton == null ? new FlashButton() : commonConfig.flashButton;
    }
}
