/*
 * A tag entry for the tag strip, holding its id, its type (NORMAL or SELECTED) and a display text
 * that is resolved through the localization lookup when the tag is built.
 */
package com.norsalix.game.colorfy.activities.categoryMain.entity;

import com.talsaria.localization.LocalizedStrings;
import com.norsalix.game.colorfy.util.ScreenUtils;

public final class TagItem {
	public TagItem(int tagId, String text, int type) {
		this.type=type;
		this.tagId=tagId;
		ScreenUtils.prepare();
		// The text argument is used as a lookup key, and an empty string is the fallback when the
		// key is missing.
		this.text  = LocalizedStrings.getInstance().getString(text, "");
	}
	public String text;
	/**
	 * Compared against TagType.SELECTED to decide whether the badge is shown.
	 */
	public int type;
	public int tagId;

	public static final class TagType {

		public static final int NORMAL = 1;
		public static final int SELECTED = 2;

		private static final int[] VALUES = new int[] { NORMAL, SELECTED };
		protected TagType() {}
	}
}
