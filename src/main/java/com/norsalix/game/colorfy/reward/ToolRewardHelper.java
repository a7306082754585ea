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
                if (!isLoad || !isReward) {
                    return;
                }
                // The bomb count is kept by HintStore and the hint count by BombStore.
                if (propType == PropType.BOMB) {
                    HintStore.addBombs(1);
                } else {
                    BombStore.addHints(1);
                }
            }
        };
    }
}
