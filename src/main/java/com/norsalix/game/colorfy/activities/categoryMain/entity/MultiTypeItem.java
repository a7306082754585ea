/*
 * Exposes itemType to the multi-type adapter; the field is package-private, so only classes in
 * this package set it.
 */
package com.norsalix.game.colorfy.activities.categoryMain.entity;

import com.chad.library.adapter.base.entity.MultiItemEntity;

public abstract class MultiTypeItem implements MultiItemEntity {

	@Override
	public int getItemType() {
		return itemType;
	}

	/**
	 * Defaults to 0, the picture type, unless a constructor sets it.
	 */
	int itemType;

}
