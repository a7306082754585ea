/*
 * Builds the listener handed to a tool's rewarded video. Once the ad has both loaded and paid out,
 * it adds one bomb or one hint to the matching store.
 */
package com.norsalix.game.colorfy.reward;

import com.talsaria.ads.AdManager;
import com.norsalix.game.colorfy.painting.prop.PropType;
import com.norsalix.game.colorfy.painting.tool.BombStore;
import com.norsalix.game.colorfy.painting.tool.HintStore;

/**
 * The reward of a tool's rewarded video: one more of the tool, once the video has paid out.
 */
public final class ToolRewardHelper {

    private ToolRewardHelper() {
    }

    public static AdManager.RewardListener newRewardCallback(final int propType) {
        return new AdManager.RewardListener() {
            @Override
            public void onResult(boolean isLoad, boolean isReward) {
                // A video that never showed, or closed without paying, gives nothing.
                if (!isLoad || !isReward) {
                    return;
                }
                // Any propType other than PropType.BOMB adds a hint.
                if (propType == PropType.BOMB) {
                    BombStore.addBombs(1);
                } else {
                    HintStore.addHints(1);
                }
            }
        };
    }
}
