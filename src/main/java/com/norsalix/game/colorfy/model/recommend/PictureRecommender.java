/*
 * Asks SetCache for up to count pictures of the "recommend" set, passing a new FINISHED filter
 * built over an empty id list on every call.
 */
package com.norsalix.game.colorfy.model.recommend;

import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.model.set.ObjectFilter;
import com.norsalix.game.colorfy.model.set.SetCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Pictures offered after a completion: the next ones of the "recommend" set that the user has not
 * finished.
 */
public final class PictureRecommender {
    private PictureRecommender() {
    }

    public static List<PictureInfo> getRecommendations(int count) {
        return SetCache.getPictures("recommend", count, new ObjectFilter(new ArrayList<String>(), ObjectFilter.FilterType.FINISHED));
    }
}
