/*
 * Binds one picture cell: thumbnail, special badge, optional day-of-month label, red dot, source
 * badge and, when the "picture" ad switch is on, a reward or plain background. bind refreshes
 * these from the current PictureInfo and the flags held in ItemBase. onClick logs analytics and
 * then opens the picture through ActivityLauncher. reset clears the thumbnail, which also makes
 * clicks do nothing until a new drawable is set.
 */
package com.norsalix.game.colorfy.activities.item;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.art.color.number.coloring.book.cn.R;
import com.talsaria.ads.AdManager;
import com.talsaria.autopilot.EventTracker;
import com.norsalix.game.colorfy.activities.navigation.ActivityLauncher;
import com.norsalix.game.colorfy.activities.view.ScaledImageView;
import com.norsalix.game.colorfy.config.RemoteConfig;
import com.norsalix.game.colorfy.dialog.ThumbnailBinder;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.stats.EventLogger;
import com.norsalix.game.colorfy.util.ScreenUtils;

import java.util.Calendar;

public final class PictureItemView extends ItemBase implements View.OnClickListener {
    private ImageView badge;
    private TextView dailyTime;

    private View newBadge, background;
    private ScaledImageView pictureBg;
    private ImageView redDot;
    private View.OnClickListener clickListener;

    public PictureItemView(Context context, View itemView) {
        super(context, itemView);
        pictureBg = (ScaledImageView) itemView.findViewById(R.id.picture_item_bg);
        redDot = (ImageView) itemView.findViewById(R.id.item_red_dot);
        badge = (ImageView) itemView.findViewById(R.id.picture_item_badge);
        dailyTime = (TextView) itemView.findViewById(R.id.daily_time);
        newBadge = itemView.findViewById(R.id.iv_new);
        background = itemView.findViewById(R.id.bg);
        // clickListener has not been assigned when the constructor runs, so the cell itself
        // receives clicks.
        if (clickListener == null) {
            itemView.setOnClickListener(this);
        } else {
            itemView.setOnClickListener(clickListener);
        }
    }

    @Override
    final void reset() {
        super.reset();

        // Clearing the drawable keeps the previous picture from showing while the new one loads,
        // and makes onClick ignore taps until then.
        pictureBg.setImageDrawable(null);
    }

    @Override
    protected final void bind(int type) {
        // Type 0 comes from setItem and TYPE_TWO from a change notification; only these two reload
        // the thumbnail, while other types refresh just the overlays.
        if (type == 0 || type == PictureInfo.TypeIds.TYPE_TWO) {
            ThumbnailBinder.bind(item, context, pictureBg);
        }

        //画完之后显示的小红点
        boolean alreadyColored = !item.isSpecial() && newBadgeVisible && item.isFinished();
        redDot.setVisibility(alreadyColored ? View.VISIBLE : View.GONE);

        boolean isSpecial = item.isSpecial();
        badge.setVisibility(isSpecial ? View.VISIBLE : View.GONE);

        if (!dayNumberVisible) {
            dailyTime.setVisibility(View.GONE);
        } else {
            dailyTime.setVisibility(View.VISIBLE);
            // 展示日期
            Calendar c = Calendar.getInstance();
            // The value is treated as epoch milliseconds and shown as its day of month (1 to 31)
            // in the device's default time zone.
            long octTwo = item.getDuration();
            c.setTimeInMillis(octTwo);
            int day = c.get(Calendar.DAY_OF_MONTH);
            dailyTime.setText(String.valueOf(day));
        }

        // && binds tighter than ||, so the dot shows when a refresh is pending on an enabled item,
        // or when new badges are on and the item is unlocked. This assignment is the one that
        // remains, replacing the visibility set from alreadyColored above.
        boolean needShowRedDot = refreshPending && item.isEnabled() || newBadgeVisible && item.isUnlocked();
        redDot.setVisibility(needShowRedDot ? View.VISIBLE : View.GONE);

        // Every branch records a badge impression; sources other than the two bonus kinds fall
        // back to the generic new icon.
        switch (item.getSource()) {
            case BONUS_REWARD:
                newBadge.setBackgroundResource(R.drawable.ic_icon_reward);
                ScreenUtils.trackBadgeShown();
                break;
            case BONUS_FACEBOOK:
                newBadge.setBackgroundResource(R.drawable.ic_icon_fb);
                ScreenUtils.trackBadgeShown();
                break;
            default:
                ScreenUtils.trackBadgeShown();
                newBadge.setBackgroundResource(R.drawable.ic_new);
        }
        ScreenUtils.trackItemShown();

        // The source badge is shown only for a selected, finished, non-special picture, even
        // though its icon was picked above for every item.
        if (selected && item.isFinished() && !item.isSpecial()) {
            newBadge.setVisibility(View.VISIBLE);
        } else {
            newBadge.setVisibility(View.GONE);
        }

        if (AdManager.isEnabled("picture")) {
            if (item.isHidden()) {
                background.setBackgroundResource(R.drawable.bg_pic_item);
            } else {
                if (ScreenUtils.isTablet()) {
                    background.setBackgroundResource(R.drawable.bg_pic_reward_item_pad);
                } else {
                    background.setBackgroundResource(R.drawable.bg_pic_reward_item);
                }
            }
        }
    }

    @Override
    public final void onClick(View v) {

        // Taps that come before setItem, or before the thumbnail has a drawable, are ignored.
        if (item == null || pictureBg.getDrawable() == null) {
            return;
        }
        EventLogger.logClickEvent(item, source);

        if (RemoteConfig.isDoubleClickMode()) {
            EventLogger.logSandboxLossOfNewUsers("4");
        }
        ScreenUtils.trackItemShown();
        if (AdManager.isEnabled("picture")) {
            // is_reward is "1" for a non-hidden item, which also gets a separate lifetime topic
            // event, and "0" for a hidden one, matching the background choice in bind.
            String rewardStatus;
            if (item.isHidden()) {
                rewardStatus = "0";
            } else {
                EventTracker.getInstance();
                EventTracker.logTopicEvent("topic-749ci120d", "reward_pic_click", EventTracker.EventScope.LifeTime);
                rewardStatus = "1";
            }
            EventLogger.logEvent("picture_click",
                    new String[]{"is_reward", rewardStatus});
        }
        ActivityLauncher.openPictureByType(context, item, source);
    }
}
