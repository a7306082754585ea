/*
 * A picture row in the category list that wraps one PictureInfo under item type 0.
 */
package com.norsalix.game.colorfy.activities.categoryMain.entity;

import com.norsalix.game.colorfy.model.PictureInfo;

public final class PictureEntry extends MultiTypeItem {
	public PictureInfo picture;

	public PictureEntry(PictureInfo picture) {
		// 0 selects the picture layout in CategoryMainAdapter.
		this.itemType=0;
		this.picture= picture;
	}
}
