/*
 * A banner row in the category list, holding a title, a subtitle, an asset image path and a map of
 * parameters.
 */
package com.norsalix.game.colorfy.activities.categoryMain.entity;

import java.util.Map;

public final class BannerItem extends MultiTypeItem {

	public BannerItem(String title, String subtitle, Map<String, String> params,String imgUrl) {

		// Type 1 selects the ad_item layout and the banner branch in CategoryMainAdapter.
		this.itemType=1;
		this.urls= params;
		this.title=title;
		this.subtitle=subtitle;
		this.imagePath=imgUrl;
	}

	public Map<String, String> urls;
	public String title;
	public String subtitle;
	public String imagePath;
}
