/*
 * Holds the views of a banner cell and handles a tap on it. When the cell is tapped it logs the
 * banner click and opens the banner's link taken from the bound item.
 */
package com.norsalix.game.colorfy.activities.categoryMain.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.art.color.number.coloring.book.cn.R;
import com.norsalix.game.colorfy.activities.categoryMain.entity.BannerItem;
import com.norsalix.game.colorfy.stats.EventLogger;
import com.norsalix.game.colorfy.util.ScreenUtils;

/**
 * The retention banner's cell in the bonus tag: a tap opens its link.
 */
public final class AdHolder implements View.OnClickListener {
    /**
     * Set by whoever binds the cell. Until then it is null, and taps are ignored.
     */
    public BannerItem item;
    public TextView titleView;
    public TextView subtitleView;
    public ImageView imageView;

    public AdHolder(View view) {
        titleView = (TextView) view.findViewById(R.id.ad_item_title);
        subtitleView = (TextView) view.findViewById(R.id.ad_item_subtitle);
        imageView = (ImageView) view.findViewById(R.id.ad_item_image);
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (item == null) {
            return;
        }
        // The click is logged before the link opens, so it is counted even when opening fails.
        EventLogger.logBannerClick();
        // Uses the URL stored under ScreenUtils.LINK_KEY. If the map has no such entry, null is
        // passed on.
        ScreenUtils.openUrl(v.getContext(), item.urls.get(ScreenUtils.LINK_KEY));
    }
}
