/*
 * Asks SetCache for up to count pictures of the "reward" set, passing a new OBTAINED filter built
 * over an empty id list on every call.
 */
package com.norsalix.game.colorfy.model.reward;

import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.model.set.ObjectFilter;
import com.norsalix.game.colorfy.model.set.SetCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Pictures given as a login reward: the next ones of the "reward" set that the user does not own
 * yet. Fewer than asked for once the set runs out.
 */
public final class RewardPicker {
    private RewardPicker() {
    }

    public static List<PictureInfo> pickPictures(int count) {
        return SetCache.getPictures("reward", count, new ObjectFilter(new ArrayList<String>(), ObjectFilter.FilterType.OBTAINED));
    }
}
