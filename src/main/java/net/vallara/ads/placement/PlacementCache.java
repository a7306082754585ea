/*
 * Keeps two maps for one ad type. configs holds configs by placement name, filled on demand
 * through AdConfig.create. controllers holds controllers keyed by the config's placementId, each
 * made on its first request. reload rereads every cached name and posts an UpdateConfigTask for
 * each matching controller, and bindActivity posts a RemoveActivityAdsTask per controller; both
 * take effect later, on the placement handler. The public methods synchronize on the cache, so
 * lookups and creation do not interleave.
 */
package net.vallara.ads.placement;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.util.ThreadHub;

/**
 * The placements of one ad type: each one's config, read from the ad config's list of that type,
 * and its controller, made on first use. A config change updates the controllers in place.
 */
public final class PlacementCache {
    private final AdType type;
    private final Map<String, AdConfig> configs = new HashMap<>();
    private final Map<String, AdPlacementController> controllers = new HashMap<>();

    public PlacementCache(AdType type) {
        this.type = type;
    }

    private AdConfig readConfig(String placement) {
        // type.tag and type.listName choose which list of the ad config is read.
        return AdConfig.create(type.tag, placement, AdsConfig.getMap(type.listName, placement));
    }

    /** Null when the ad config has no such placement of this type. */
    public synchronized AdConfig findPlacement(String placement) {
        AdConfig config = configs.get(placement);
        if (config == null) {
            config = readConfig(placement);
            // A placement that is not found is not cached, so a later call checks the config
            // again.
            if (config != null) {
                configs.put(placement, config);
            }
        }
        return config;
    }

    public synchronized AdPlacementController getController(Context context, AdConfig config) {
        if (config == null) {
            return null;
        }
        AdPlacementController controller = controllers.get(config.placementId);
        if (controller == null) {
            // The cache passes itself to each controller it creates.
            controller = new AdPlacementController(context, config, this);
            controllers.put(config.placementId, controller);
        }
        return controller;
    }

    /**
     * Warms the config map. Names absent from the config stay absent and do not throw.
     */
    public synchronized void setPlacements(String... placements) {
        for (String placement : placements) {
            findPlacement(placement);
        }
    }

    /** Reads every known placement again; a placement gone from the config keeps its last one. */
    public synchronized void reload() {
        // Only names already cached are reread. Placements added to the config are picked up by a
        // later findPlacement.
        for (String placement : configs.keySet().toArray(new String[0])) {
            AdConfig config = readConfig(placement);
            if (config == null) {
                continue;
            }
            configs.put(placement, config);
            AdPlacementController controller = controllers.get(placement);
            if (controller != null) {
                // Posted rather than applied here, so the controller is updated on the placement
                // thread and not under this lock.
                ThreadHub.ThreadHubHolder.getInstance().placementHandler.post(new UpdateConfigTask(controller, config));
            }
        }
    }

    /** Drops the pooled ads that were loaded for this activity. */
    public synchronized void bindActivity(Activity activity) {
        for (AdPlacementController controller : controllers.values()) {
            ThreadHub.ThreadHubHolder.getInstance().placementHandler.post(new RemoveActivityAdsTask(controller, activity));
        }
    }
}
