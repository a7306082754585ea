/*
 * A row entry for the level list's multi-type adapter; getItemType returns itemType, which decides
 * how the other fields are shown.
 */
package com.norsalix.game.colorfy.activities.level;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.norsalix.game.colorfy.model.PictureInfo;

public final class LevelItem implements MultiItemEntity {
    int exp;
    int level;
    int itemType;
    PictureInfo picture;

    public final int getItemType() {
        return this.itemType;
    }
}
