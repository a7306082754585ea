/*
 * Describes one row of the daily list: a type tag plus either a picture or a calendar month. The
 * tag's integer code is the view type that the adapter switches on.
 */
package com.norsalix.game.colorfy.activities.daily;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.model.calendar.CalendarMonth;

public final class DailyItem implements MultiItemEntity {
    /**
     * Must be set before the adapter asks for getItemType.
     */
    ItemType type;

    PictureInfo picture;

    CalendarMonth month;

    @Override
    public final int getItemType() {
        return type.code;
    }

    public enum ItemType {
        AD(1), MONTH(2), PICTURE_ITEM(3), TODAY_ITEM(4);
        int code;

        ItemType(int code) {
            this.code = code;
        }

        /**
         * Inverse of code: 1 to 4 map to the constants, and any other value returns null.
         */
        public static ItemType fromCode(int code) {
            switch (code) {
                case 1:
                    return AD;
                case 2:
                    return MONTH;
                case 3:
                    return PICTURE_ITEM;
                case 4:
                    return TODAY_ITEM;
            }
            return null;
        }
    }
}
