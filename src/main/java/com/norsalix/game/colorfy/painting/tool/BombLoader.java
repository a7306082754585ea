/*
 * Loads bomb ids by concatenating integer arrays that Gson parses from the assets bomb/bomb_1.json
 * through bomb/bomb_N.json, in file order. N comes from ToolStats at construction.
 */
package com.norsalix.game.colorfy.painting.tool;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talsaria.util.FileUtils;
import com.tormerio.app.framework.AppContext;
import com.norsalix.game.colorfy.painting.ToolStats;

import java.util.ArrayList;
import java.util.Arrays;

public final class BombLoader {
    /**
     * The initial 5 is replaced in the constructor before loading. A count of 0 or less yields an
     * empty list.
     */
    private int fileCount = 5;
    public ArrayList<Integer> bombIds;

    public BombLoader() {
        this.fileCount = ToolStats.getBombFileCount();
        this.bombIds = loadBombIds();
    }


    private ArrayList<Integer> loadBombIds() {
        ArrayList<Integer> heightLightIdList = new ArrayList<>();
        Gson gson = new Gson();
        for (int i = 1; i <= this.fileCount; i++) {
            heightLightIdList.addAll(Arrays.asList(
                         (Integer[]) gson.fromJson(
                            FileUtils.readAssetText(AppContext.getContext(), "bomb/bomb_" + String.valueOf(i) + ".json"),
                            new TypeToken<Integer[]>() {
                            }.getType())
                    )
            );
        }
        return heightLightIdList;
    }


}
