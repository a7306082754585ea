/*
 * A picture card in the carousel: the picture, its texts and the DrawSource that decides how
 * tapping it opens the picture. A CAROUSEL_BONUS source triggers the bonus unlock path in the
 * pager.
 */
package com.norsalix.game.colorfy.activities.categoryMain.entity;

import com.norsalix.game.colorfy.activities.navigation.ActivityLauncher;
import com.norsalix.game.colorfy.model.PictureInfo;

public final class PictureItem extends CategoryItem {

	@Override
	public final int getViewType() {
		return ItemType.PICTURE;
	}

	public PictureItem(PictureInfo picture, String title, String extraInfo, String content, String buttonText, ActivityLauncher.DrawSource reward) {
		this.picture = picture;
		this.extraInfo = extraInfo;
		this.reward = reward;
		this.title = title;
		this.content = content;
		this.buttonText = buttonText;
	}

	public PictureInfo picture;
	public String extraInfo;
	/**
	 * Passed to the open call, and checked against CAROUSEL_BONUS before opening.
	 */
	public ActivityLauncher.DrawSource reward;

}
