/*
 * An ad entry in the carousel, with an asset image path, a map of link values and an id used in
 * every ad log call.
 */
package com.norsalix.game.colorfy.activities.categoryMain.entity;

import java.util.Map;

public final class AdItem extends CategoryItem {

	@Override
	public final int getViewType() {
		return ItemType.AD;
	}

	public AdItem(String title, String content, String buttonText, String url, Map<String, String> params, int adId) {
		this.content = content;
		this.title = title;
		this.buttonText = buttonText;

		// Despite the parameter name, this value is loaded by the pager as an asset bitmap.
		this.imagePath=url;
		// The pager reads the map under ScreenUtils.LINK_KEY for the link and TRACK_KEY for
		// tracking.
		this.urls=params;
		this.adId =adId;
	}

	public String imagePath;
	public Map<String, String> urls;
	public int adId;
}
