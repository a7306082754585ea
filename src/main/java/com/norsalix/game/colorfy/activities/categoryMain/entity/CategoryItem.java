/*
 * Base for carousel entries with shared title, content and button text. getViewType returns an
 * ItemType constant that the pager uses to choose a layout and a cast.
 */
package com.norsalix.game.colorfy.activities.categoryMain.entity;

public abstract class CategoryItem {

	public static final class ItemType {

        public static final int PICTURE = 1;
        public static final int AD = 2;

		private static final int[] VALUES = new int[] { PICTURE, AD };
		protected ItemType() {}
	}

	/**
	 * Must return PICTURE or AD; anything other than AD is bound as a picture.
	 */
	public abstract int getViewType();

	public String title;
	public String content;
	public String buttonText;

}
