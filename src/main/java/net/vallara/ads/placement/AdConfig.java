/*
 * Turns one placement's configuration map into a tree of typed settings: preload, preemption,
 * standby, load strategy, vendor defaults and a pool of ad sources. Defaults fill in missing
 * values and negative numbers are clamped. Vendor settings are built before the pool because every
 * AdItem is created from them. The pool keeps only source groups that have at least one AdItem
 * after OS-version filtering, sorts groups by ascending priority and items by descending priority,
 * and links each item back to its group and each group to the shared group list.
 */
package net.vallara.ads.placement;

import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.AdPolicy;
import net.vallara.ads.common.util.JsonUtils;
import net.vallara.ads.common.util.Logger;

public final class AdConfig {
    public String placementId;
    public boolean needCompressImage;
    public PoolConfig poolConfig;
    public VendorCommonConfig vendorConfig;

    /**
     * Only set for the express ad type, as are autoRefresh and needCompressImage; for every other
     * type these stay null or false.
     */
    public String switchAnimationStyle;
    public AutoRefreshConfig autoRefresh;
    PreemptionConfig preemption;
    PreloadConfig preload;
    StandbyConfig standby;
    boolean deDuplicate;
    boolean loaderDeDuplicate;
    boolean preloadOnlyInWifi;
    boolean packageFilter;
    boolean defaultFlag;
    /**
     * Defaults to 1.0 when the map has no multiplier, which leaves bid prices unscaled.
     */
    public float bidPriceMultiplier;
    LoadStrategyConfig loadStrategy;
    public boolean strictMinShowTime;

    private AdConfig(String adType, String placementId, Map<String, ?> map) {
        this.placementId = placementId;
        this.defaultFlag = false;
        this.bidPriceMultiplier = JsonUtils.getFloat(map, 1.0f, "bidPriceMultiplier");
        Logger.info("bidPriceMultiplier", "bidPriceMultiplier  " + this.bidPriceMultiplier);
        Map<String, ?> ppMap = JsonUtils.getMap(map, "preload");
        // A null preload is how "no preload" is expressed: hasPreload and every is*Preload check
        // read this null.
        this.preload = ppMap == null ? null : new PreloadConfig(ppMap);
        this.preemption = new PreemptionConfig(JsonUtils.getMap(map, "preemption"), (byte) 0);
        this.loadStrategy = new LoadStrategyConfig(JsonUtils.getMap(map, "loadStrategy"), (byte) 0);
        // Must come before the pool is built on the next lines, because PoolConfig passes this
        // object to each AdItem it creates.
        this.vendorConfig = new VendorCommonConfig(adType, map);
        this.standby = new StandbyConfig(JsonUtils.getMap(map, "standby"), (byte) 0);
        this.poolConfig = new PoolConfig(map, placementId, this.vendorConfig);
        this.deDuplicate = JsonUtils.getBoolean(map, false, "deDuplicate");
        this.loaderDeDuplicate = JsonUtils.getBoolean(map, false, "loaderDeDuplicate");
        this.preloadOnlyInWifi = JsonUtils.getBoolean(map, false, "preloadOnlyInWifi");
        this.packageFilter = JsonUtils.getBoolean(map, false, "packageFilter");
        // Unlike the other flags, this one defaults to true.
        this.strictMinShowTime = JsonUtils.getBoolean(map, true, "strictMinShowTime");

        // The tag comparison is case-sensitive, and adType must be non-null or this throws.
        if(adType.equals(AdType.EXPRESS.tag)) {
            this.autoRefresh = new AutoRefreshConfig(JsonUtils.getMap(map, "autoRefresh"));
            this.switchAnimationStyle = JsonUtils.getStringOrDefault(map, "SwitchStyle1", "switchAnimationStyle");
            this.needCompressImage = JsonUtils.getBoolean(map, false, "needCompressImage");
        }
    }

    public static AdConfig create(String adType, String placementId, Map<String, ?> map) {
        // A null or empty map gives no config at all, so callers must handle a null return and not
        // an object full of defaults.
        if (map == null || map.size() == 0) {
            return null;
        }
        return new AdConfig(adType, placementId, map);
    }

    // Returns true when the value is excluded: not matched by a non-empty filter list,
    // or matched by the exception list when no filter list is given.
    private static boolean matchesFilter(Map filter, String str, String value) {
        final String filterKey = str + "Filter";
        final String exceptionKey = str + "Exception";
        // Case-folding with a fixed English locale keeps matching the same on every device,
        // whatever its default locale.
        String pattern = value.toUpperCase(Locale.ENGLISH);
        List filterList = JsonUtils.getList(filter, filterKey);
        List exceptionList = JsonUtils.getList(filter, exceptionKey);
        // A non-empty filter list takes precedence; the exception list is read only when the
        // filter list is absent or empty.
        if (filterList != null && filterList.size() > 0) {
            Iterator it = filterList.iterator();
            while (it.hasNext()) {
                Object next = it.next();
                // Matching is a case-insensitive prefix test: with value "8.1.0", the entry "8"
                // matches and keeps the value, while "9" does not. Entries that are not strings
                // are ignored.
                if ((next instanceof String) && pattern.startsWith(((String) next).toUpperCase(Locale.ENGLISH))) {
                    return false;
                }
            }
            // A non-empty filter list with no matching prefix excludes the value.
            return true;
        } else if (exceptionList != null && exceptionList.size() > 0) {
            Iterator it2 = exceptionList.iterator();
            while (it2.hasNext()) {
                Object next2 = it2.next();
                if ((next2 instanceof String) && pattern.startsWith(((String) next2).toUpperCase(Locale.ENGLISH))) {
                    return true;
                }
            }
        }
        // With neither list present the value is kept.
        return false;
    }

    public final boolean hasPreload() {
        return this.preload != null;
    }

    public final boolean isSessionPreload() {
        return this.preload != null && this.preload.strategy == PreloadConfig.PreloadStrategy.SESSION;
    }

    public final boolean isAppPreload() {
        return this.preload != null && this.preload.strategy == PreloadConfig.PreloadStrategy.APP;
    }

    public final boolean isInitiativePreload() {
        return this.preload != null && this.preload.strategy == PreloadConfig.PreloadStrategy.INITIATIVE;
    }

    @Override
    public final String toString() {
        return super.toString() + ": { \n\tpreload=" + this.preload + "\n\tpoolConfig=" + this.poolConfig
                + "\n\tdeDuplicate=" + this.deDuplicate + "\n\tloaderDeDuplicate=" + this.loaderDeDuplicate
                + "\n\tpreloadOnlyInWifi=" + this.preloadOnlyInWifi + "\n\tpackageFilter=" + this.packageFilter
                + "\n\tstrictMinShowTime=" + this.strictMinShowTime + "\n}";
    }

    /**
     * Preload settings, present only when the placement map has a "preload" entry.
     */
    public static final class PreloadConfig {

        PreloadStrategy strategy;

        int inventory;

        PreloadConfig(Map<String, ?> map) {
            // An unrecognised strategy name falls back to SESSION inside fromString.
            this.strategy = PreloadStrategy.fromString(JsonUtils.getStringOrDefault(map, "", "strategy"));
            this.inventory = JsonUtils.getInt(map, 0, "inventory");
            // A negative inventory is clamped to 0.
            if (this.inventory < 0) {
                this.inventory = 0;
            }
        }

        @Override
        public final String toString() {
            return super.toString() + ": {\n\tinventory=" + this.inventory + "\n\tstrategy=" + this.strategy + "\n}";
        }

        public enum PreloadStrategy {
            SESSION,
            APP,
            INITIATIVE;

            /**
             * Keyed by the upper-cased constant name and filled once in the static block, so
             * lookups are case-insensitive.
             */
            private static final HashMap<String, PreloadStrategy> nameLookup = new HashMap<>();

            static {
                for (PreloadStrategy value : values()) {
                    nameLookup.put(value.toString().toUpperCase(Locale.ENGLISH), value);
                }
            }

            public static PreloadStrategy fromString(String str) {
                // For example "app" gives APP, while an unknown name such as "daily" gives SESSION
                // and not null. A null str throws here.
                PreloadStrategy ps = nameLookup.get(str.toUpperCase(Locale.ENGLISH));
                if (ps == null) {
                    return SESSION;
                }
                return ps;
            }
        }
    }

    public static final class VendorCommonConfig {
        public AdItem.Size size;
        public AdPolicy policy;
        public AdItem.FlashButton flashButton;
        boolean preCacheIcon;
        boolean preCacheImage;
        private boolean preCacheVideo;
        public String adType;
        private int delayClickableInMillisSecond;

        public VendorCommonConfig(String adType, Map<String, ?> map) {
            this.adType = adType;
            this.preCacheIcon = JsonUtils.getBoolean(map, false, "preCacheIcon");
            this.preCacheImage = JsonUtils.getBoolean(map, false, "preCacheImage");
            this.preCacheVideo = JsonUtils.getBoolean(map, false, "preCacheVideo");
            this.delayClickableInMillisSecond = JsonUtils.getInt(map, 0, "delayClickableInMillisSecond");
            Map<String, ?> policyMap = JsonUtils.getMap(map, "policy");
            this.policy = policyMap == null ? null : new AdPolicy(policyMap);
            // Size and flash button are built only for interstitial and express ads; for other
            // types size and flashButton stay null.
            if (adType.equals(AdType.INTERSTITIAL.tag) || adType.equals(AdType.EXPRESS.tag)) {
                Map sizeMap = JsonUtils.getMap(map, "size");
                // These per-type defaults apply only when a size map exists but a value is missing
                // or negative.
                int defaultWidth = adType.equals(AdType.INTERSTITIAL.tag) ? 320 : 300;
                int defaultHeight = adType.equals(AdType.EXPRESS.tag) ? 480 : 250;
                // Without a size map the size stays 300x250
                int width = 300;
                int height = 250;
                // Example: an interstitial with size {"width":-1} gets width 320 and height 250;
                // an express ad with size {"height":-7} gets width 300 and height 480.
                if (sizeMap != null) {
                    width = JsonUtils.getInt(sizeMap, defaultWidth, "width");
                    if (width < 0) {
                        width = defaultWidth;
                    }
                    height = JsonUtils.getInt(sizeMap, defaultHeight, "height");
                    if (height < 0) {
                        height = defaultHeight;
                    }
                }
                this.size = new AdItem.Size(width, height);
                Map flashButtonMap = JsonUtils.getMap(map, "flashButton");
                // The button is always created for these types; its values are enable true,
                // needBubble false, animationCount -1 and interval 1000 ms unless the map gives
                // others.
                this.flashButton = new AdItem.FlashButton();
                this.flashButton.enable = JsonUtils.getBoolean(flashButtonMap, true, "enable");
                this.flashButton.needBubble = JsonUtils.getBoolean(flashButtonMap, false, "needBubble");
                this.flashButton.animationCount = JsonUtils.getInt(flashButtonMap, -1, "animationCount");
                this.flashButton.animationInterval = JsonUtils.getInt(flashButtonMap, 1000, "animationInterval");
            }
        }

        @Override
        public final String toString() {
            return "AcbvendorCommonConfig{isPreCacheIcon=" + this.preCacheIcon + ", isPreCacheImage=" + this.preCacheImage
                    + ", isPreCacheVideo=" + this.preCacheVideo + ", delayClickableInMillisSecond=" + this.delayClickableInMillisSecond + "}";
        }
    }

    public static final class PoolConfig {
        public List<MixingPoolItem> mixingPool;
        public ShowPreemptionConfig showPreemption;

        protected String placementId;

        /**
         * placementId is assigned before buildMixingPool runs, because buildItemList passes
         * this.placementId to every AdItem it creates.
         */
        protected PoolConfig(Map<String, ?> map, String str, VendorCommonConfig vendorCommonConfig) {
            this.placementId = str;
            this.showPreemption = new ShowPreemptionConfig(JsonUtils.getMap(map, "showPreemption"));
            this.mixingPool = buildMixingPool(map, vendorCommonConfig);
        }

        private List<MixingPoolItem> buildMixingPool(Map<String, ?> map, VendorCommonConfig vendorCommonConfig) {
            List<MixingPoolItem> mixingPool = new ArrayList<>();
            List<?> mixingPoolID = JsonUtils.getList(map, "mixingPool");
            if (mixingPoolID != null) {
                for (Object next : mixingPoolID) {
                    // Every mixingPool entry must be a map, or this cast throws
                    // ClassCastException.
                    Map mixMap = (Map) next;
                    MixingPoolItem mixingPoolItem = new MixingPoolItem(mixMap);
                    List<AdItem> itemList = buildItemList(mixingPoolItem, mixMap, "idsList", vendorCommonConfig);
                    // A group whose items were all filtered out or failed to build is dropped
                    // entirely.
                    if (!itemList.isEmpty()) {
                        mixingPoolItem.items.addAll(itemList);
                        mixingPool.add(mixingPoolItem);
                        // Every kept group points at this same list object, so after the in-place
                        // sort below each group sees the sorted list of all groups.
                        mixingPoolItem.siblings = mixingPool;
                    }
                }
            }
            // Ascending by priority: groups with priorities 3 and 1 end up in the order 1, 3.
            // Groups with equal priority keep their input order because the sort is stable.
            Collections.sort(mixingPool, new Comparator() {
                @Override
                public final int compare(Object obj, Object obj2) {
                    MixingPoolItem pt1 = (MixingPoolItem) obj;
                    MixingPoolItem pt2 = (MixingPoolItem) obj2;
                    if (pt2.priority == pt1.priority) {
                        return 0;
                    }
                    return pt2.priority > pt1.priority ? -1 : 1;
                }
            });
            return mixingPool;
        }

        private List<AdItem> buildItemList(MixingPoolItem mixingPoolItem, Map<String, ?> map, String str, VendorCommonConfig vendorCommonConfig) {
            List<?> idList = JsonUtils.getList(map, str);
            List<AdItem> appIDList = new ArrayList<>();
            // The OS release string, for example "10", is matched against each entry's
            // osVersionFilter and osVersionException lists.
            String rt = Build.VERSION.RELEASE;
            if (idList != null) {
                for (Object next : idList) {
                    Map osFiltrationMap = (Map) next;
                    // Entries excluded by the OS-version rules are skipped before any AdItem is
                    // created.
                    if (!AdConfig.matchesFilter(osFiltrationMap, "osVersion", rt)) {
                        AdItem appId = AdItem.create(osFiltrationMap, this.placementId, vendorCommonConfig);
                        // AdItem.create may return null, and such entries are left out, so the
                        // list can end up empty.
                        if (appId != null) {
                            appId.mixingPoolItem = mixingPoolItem;
                            appIDList.add(appId);
                        }
                    }
                }
            }
            // Descending by priority, the opposite of the group order: items with priorities 1 and
            // 5 end up in the order 5, 1.
            Collections.sort(appIDList, new Comparator() {
                @Override
                public final int compare(Object ap1, Object ap2) {
                    AdItem pt2 = (AdItem) ap2;
                    AdItem pt1 = (AdItem) ap1;
                    if (pt2.priority == pt1.priority) {
                        return 0;
                    }
                    return pt2.priority > pt1.priority ? 1 : -1;
                }
            });
            return appIDList;
        }

        @Override
        public final String toString() {
            return super.toString() + ": { \n\tmixingPoolItemList=" + this.mixingPool + "\n}";
        }

        public final class ShowPreemptionConfig {

            /**
             * Off unless the showPreemption map sets enable.
             */
            public boolean enable = false;

            ShowPreemptionConfig(Map<String, ?> map) {
                this.enable = JsonUtils.getBoolean(map, false, "enable");
            }
        }
    }

    public static final class MixingPoolItem {
        int priority;

        /**
         * Starts at -1; nothing in this file assigns it.
         */
        public int sortIndex = -1;

        public int parallelCount;

        public int loadTimeoutInMillisecond;

        public List<AdItem> items;

        public List<MixingPoolItem> siblings;

        public MixingPoolItem(Map<String, ?> map) {
            this.priority = JsonUtils.getInt(map, 0, "priority");
            // -1 is the value used when the group sets no timeout.
            this.loadTimeoutInMillisecond = JsonUtils.getInt(map, -1, "loadTimeoutInMillisecond");
            this.items = new ArrayList();
            this.parallelCount = JsonUtils.getInt(map, 1, "parallelCount");
            // A parallel count of zero or below becomes 1, so at least one item is loaded at a
            // time.
            if (this.parallelCount <= 0) {
                this.parallelCount = 1;
            }
        }
    }

    public static final class PreemptionConfig {
        public int roundGapInSecond;
        public int maxRetryNumber;
        public int startDelayInSecond;
        boolean enable;

        private PreemptionConfig(Map<String, ?> map) {
            // Negative values fall back to the defaults rather than to 0: 20 s between rounds and
            // 5 retries. A negative start delay becomes 0.
            this.roundGapInSecond = JsonUtils.getInt(map, 20, "roundGapInSecond");
            if (this.roundGapInSecond < 0) {
                this.roundGapInSecond = 20;
            }
            this.maxRetryNumber = JsonUtils.getInt(map, 5, "maxRetryNumber");
            if (this.maxRetryNumber < 0) {
                this.maxRetryNumber = 5;
            }
            this.startDelayInSecond = JsonUtils.getInt(map, 0, "startDelayInSecond");
            if (this.startDelayInSecond < 0) {
                this.startDelayInSecond = 0;
            }
            this.enable = JsonUtils.getBoolean(map, false, "enable");
        }

        /**
         * The byte argument is ignored; this constructor only forwards to the private one.
         */
        PreemptionConfig(Map map, byte b) {
            this(map);
        }
    }

    public static final class StandbyConfig {
        boolean enable;
        int loadWaitTimeInMillisecond;

        private StandbyConfig(Map<String, ?> map) {
            // A negative wait is clamped to 0, not reset to the 5000 ms default.
            this.loadWaitTimeInMillisecond = JsonUtils.getInt(map, 5000, "loadWaitTimeInMillisecond");
            if (this.loadWaitTimeInMillisecond < 0) {
                this.loadWaitTimeInMillisecond = 0;
            }
            this.enable = JsonUtils.getBoolean(map, false, "enable");
        }

        StandbyConfig(Map map, byte b) {
            this(map);
        }
    }

    public static final class LoadStrategyConfig {

        public int maxExtraRound;

        public int roundGapInMillisecond;

        private LoadStrategyConfig(Map<String, ?> map) {
            // Both values default to 0 and negative values are clamped to 0, so with no
            // loadStrategy map there are no extra rounds and no gap.
            this.maxExtraRound = JsonUtils.getInt(map, 0, "maxExtraRound");
            if (this.maxExtraRound < 0) {
                this.maxExtraRound = 0;
            }
            this.roundGapInMillisecond = JsonUtils.getInt(map, 0, "roundGapInMillisecond");
            if (this.roundGapInMillisecond < 0) {
                this.roundGapInMillisecond = 0;
            }
        }

        LoadStrategyConfig(Map map, byte b) {
            this(map);
        }
    }

    public static final class AutoRefreshConfig {
        public final boolean enable;

        public final int interval;

        private final boolean defaultEnabled = false;

        private final int defaultInterval = 10;

        /**
         * Built only for express ads. The interval is taken as given, with no clamping; it
         * defaults to 10 and enable defaults to false.
         */
        AutoRefreshConfig(Map<String, ?> map) {
            this.enable = JsonUtils.getBoolean(map, defaultEnabled, "enable");
            this.interval = JsonUtils.getInt(map, defaultInterval, "interval");
        }
    }
}
