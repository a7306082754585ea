/*
 * Drives the daily list, which mixes picture cells, a highlighted today cell and month header
 * rows, through a multi-type quick adapter. onCreateDefViewHolder maps the integer view type to a
 * DailyItem.ItemType and creates only the matching helper on the holder. convert maps the holder's
 * type again and hands the item's picture or month to that helper. Both methods must keep the same
 * type-to-helper mapping, because the other helper fields on a holder stay null.
 */
package com.norsalix.game.colorfy.activities.daily;

import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.talsaria.localization.LocalizedStrings;
import com.norsalix.game.colorfy.activities.navigation.ActivityLauncher;
import com.norsalix.game.colorfy.activities.item.ItemBase;
import com.norsalix.game.colorfy.activities.item.PictureItemView;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.model.calendar.CalendarMonth;

import java.util.Calendar;
import java.util.Locale;

public class DailyAdapter extends BaseMultiItemQuickAdapter<DailyItem, DailyAdapter.ViewHolder> {

    /**
     * Draw source handed to the picture and today helpers on every bind; nothing in this class
     * assigns it.
     */
    private ActivityLauncher.DrawSource drawSource;

    protected DailyAdapter() {
        // A null list is passed to the base adapter, so the adapter starts without items.
        super(null);
    }

    @Override
    public void convert(ViewHolder holder, final DailyItem dailyItem) {
        // The type is read from the holder rather than the item, so binding always matches the
        // helper that was created for that holder. AD has no case here and gets no binding.
        DailyItem.ItemType itemType = DailyItem.ItemType.fromCode(holder.getItemViewType());
        switch (itemType) {
            case PICTURE_ITEM:
                PictureInfo pictureInfo = dailyItem.picture;
                holder.pictureHolder.setItem(pictureInfo, drawSource);
                break;
            case TODAY_ITEM:
                PictureInfo todayPictureInfo = dailyItem.picture;
                holder.todayHolder.setItem(todayPictureInfo, drawSource);
                break;
            case MONTH:
                CalendarMonth day = dailyItem.month;

                MonthHolder monthHolder = holder.monthHolder;
                monthHolder.day = day;
                // Shows the month's full name, e.g. a calendar in its third month gives the long
                // name of that month. Chinese mode forces Locale.CHINA; any other mode uses the
                // locale from the localized strings.
                monthHolder.monthText.setText(day.calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, LocalizedStrings.getInstance().isChinese() ? Locale.CHINA : LocalizedStrings.getInstance().getLocale()));
                break;
        }
    }

    @Override
    public ViewHolder onCreateDefViewHolder(ViewGroup parent, int viewType) {
        // The base class inflates the layout registered for this view type and builds the
        // ViewHolder.
        ViewHolder holder = super.onCreateDefViewHolder(parent, viewType);
        // The resolved type is stored on the holder and switched on in the same step.
        switch (holder.itemType = DailyItem.ItemType.fromCode(viewType)) {
            case PICTURE_ITEM:
                holder.pictureHolder = new PictureItemView(holder.itemView.getContext(), holder.itemView);
                // Picture cells show the day number, the new badge and the extra flag.
                holder.pictureHolder.enableDayNumber();
                holder.pictureHolder.enableNewBadge();
                holder.pictureHolder.enableExtraFlag();
                break;
            case TODAY_ITEM:
                holder.todayHolder = new TodayHolder(holder.itemView.getContext(), holder.itemView);
                holder.todayHolder.enableNewBadge();
                break;
            case MONTH:
                // Month rows reuse the root view captured in the ViewHolder constructor.
                holder.monthHolder = new MonthHolder(holder.rootView);
                break;
        }
        return holder;
    }

    /**
     * Carries at most one non-null helper, picked by itemType when the holder is created.
     */
    public class ViewHolder extends BaseViewHolder {
        View rootView;

        DailyItem.ItemType itemType;
        ItemBase pictureHolder;
        TodayHolder todayHolder;
        MonthHolder monthHolder;

        public ViewHolder(View view) {
            super(view);
            rootView = view;
        }
    }
}
