/*
 * Renders the daily list's today cell and handles taps on it. bind fills the thumbnail, a
 * localized date, a red-dot badge and an experience label from the picture held by the base item.
 * A tap logs events and then opens the picture through the launcher.
 */
package com.norsalix.game.colorfy.activities.daily;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.art.color.number.coloring.book.cn.R;
import com.talsaria.localization.LocalizedStrings;
import com.norsalix.game.colorfy.activities.navigation.ActivityLauncher;
import com.norsalix.game.colorfy.activities.item.ItemBase;
import com.norsalix.game.colorfy.activities.view.ScaledImageView;
import com.norsalix.game.colorfy.config.RemoteConfig;
import com.norsalix.game.colorfy.dialog.ThumbnailBinder;
import com.norsalix.game.colorfy.stats.EventLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TodayHolder extends ItemBase {

    ScaledImageView image;

    private ImageView redDot;

    private TextView dateText;

    private TextView expText;

    public TodayHolder(Context context, View view) {
        super(context, view);

        image = view.findViewById(R.id.daily_item_image);
        redDot = view.findViewById(R.id.daily_today_red_dot);
        dateText = view.findViewById(R.id.daily_today_date_text);
        expText = view.findViewById(R.id.daily_today_exp_text);

        // Taps are ignored until an item is set and its thumbnail drawable has loaded.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item == null || image.getDrawable() == null) {
                    return;
                }

                EventLogger.logClickEvent(item, source);
                // Double click mode adds one extra log event before the picture opens.
                if (RemoteConfig.isDoubleClickMode()) {
                    EventLogger.logSandboxLossOfNewUsers("4");
                }
                // Special pictures are opened by id; all others are opened by passing the whole
                // item.
                if (item.isSpecial()) {
                    ActivityLauncher.openPictureById(TodayHolder.this.context, TodayHolder.this.item.getId(), source);
                } else {
                    ActivityLauncher.openPicture(TodayHolder.this.context, item, source);
                }
            }
        });
    }

    @Override
    public void bind(int position) {
        ThumbnailBinder.bind(item, context, image);

        SimpleDateFormat df;

        // Chinese mode uses a year, month, day pattern with Chinese unit characters. Other locales
        // use the full month name, the day without a leading zero and a four-digit year.
        if (LocalizedStrings.getInstance().isChinese()) {
            df = new SimpleDateFormat("yyyy 年 MM 月 dd 日", Locale.CHINA);
        } else {
            df = new SimpleDateFormat("MMMM d, yyyy", LocalizedStrings.getInstance().getLocale());
        }

        // The item's duration value is read as epoch milliseconds to build the date that is shown.
        Date date = new Date(item.getDuration());
        dateText.setText(df.format(date));
        // The dot needs both the new badge, turned on by enableNewBadge, and an unlocked item.
        boolean shouldShowRedDotView = newBadgeVisible && item.isUnlocked();
        redDot.setVisibility(shouldShowRedDotView ? View.VISIBLE : View.GONE);

        // Fills a localized template, falling back to "%s EXP", with the item index. With the
        // fallback, index 30 gives "30 EXP".
        expText.setText(String.format(LocalizedStrings.getInstance().getString("200032", "%s EXP"), item.getIndex()));
    }
}
