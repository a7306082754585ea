/*
 * Binds the level screen's rows of three kinds, chosen by item type: 2 is an experience row with
 * level and EXP texts, 1 is a picture card, and 3 is the daily-challenge header.
 * onCreateDefViewHolder attaches a per-type helper to each holder, a LevelItemHolder for type 2 or
 * a PictureItemView for type 1, and convert then fills it. Type 3 uses the holder's own view
 * lookups instead. dailyPicture, year and monthDay are read at bind time, so a change to them
 * shows only after the row is bound again.
 */
package com.norsalix.game.colorfy.activities.level;

import android.view.View;
import android.view.ViewGroup;

import com.art.color.number.coloring.book.cn.R;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.talsaria.localization.LocalizedStrings;
import com.talsaria.util.ImageLoader;
import com.norsalix.game.colorfy.activities.navigation.ActivityLauncher;
import com.norsalix.game.colorfy.activities.navigation.ActivityLauncher.DrawSource;
import com.norsalix.game.colorfy.activities.item.ItemBase;
import com.norsalix.game.colorfy.activities.item.PictureItemView;
import com.norsalix.game.colorfy.activities.view.ScaledImageView;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.util.ScreenUtils;

public class LevelMainAdapter extends BaseMultiItemQuickAdapter<LevelItem, LevelMainAdapter.ViewHolder> {

    /**
     * Attribution passed along when the daily header's start button opens the picture.
     */
    DrawSource tracker;
    PictureInfo dailyPicture;
    /**
     * Attribution given to picture cards of type 1.
     */
    private DrawSource dailyTracker;
    /**
     * Shown as given in the daily header's date views.
     */
    private String year, monthDay;


    @Override
    public void convert(ViewHolder holder, LevelItem levelItem) {
        switch (levelItem.getItemType()) {

            case 2:
                // Stored on the helper first so that its field reads below see this row's data.
                holder.expHolder.item = levelItem;
                holder.expHolder.title.setText(String.format(LocalizedStrings.getInstance().getString("",
                        "Level %s"), holder.expHolder.item.level));
                holder.expHolder.newLevelBadge.setText(String.format(LocalizedStrings.getInstance().getString("",
                        "%s EXP"), holder.expHolder.item.exp));
                break;
            case 1:
                if (levelItem.itemType == 1) {
                    holder.pictureCard.setItem(levelItem.picture, dailyTracker);
                } else if (levelItem.itemType == 3) {
                    holder.pictureCard.setItem(levelItem.picture, tracker);
                }
                break;

            case 3:

                // The header is two thirds of the screen width tall, e.g. 720 px wide gives 480
                // px, set on the view's params on each bind.
                int dailyViewHeight = ScreenUtils.getScreenWidth() * 2 / 3;
                View v =holder.getConvertView();
                v.getLayoutParams().height = dailyViewHeight;
                // Hides the ad container and shows the daily layout inside this header.
                holder.setVisible(R.id.container_ad,false);
                holder.setVisible(R.id.layout_daily,true);
                // With no daily picture, the image and the click handler are left as they were,
                // and only the date and fixed texts are set.
                if (dailyPicture != null) {
                    ScaledImageView imageView = holder.getView(R.id.iv);
                    ImageLoader.loadImage(imageView.getContext(), imageView,
                            dailyPicture.getAuthor());
                    holder.getView(R.id.tv_button).setOnClickListener((v1) -> {
                        // Special pictures open by id and others from the PictureInfo itself; the
                        // field is read at tap time, so the latest dailyPicture is opened.
                        if (dailyPicture.isSpecial()) {
                            ActivityLauncher.openPictureById(v1.getContext(),
                                    dailyPicture.getId(), tracker);
                        } else
                            ActivityLauncher.openPicture(v1.getContext(), dailyPicture, tracker);
                    });
                }

                holder.setText(R.id.tv_year, year);
                holder.setText(R.id.tv_month_day, monthDay);
                if (dailyPicture != null) {
                    // The EXP figure is the daily picture's index value.
                    holder.setText(R.id.tv_exp, String.format(LocalizedStrings.getInstance().getString("",
                            "%s EXP"), dailyPicture.getIndex()));
                }
                holder.setText(R.id.tv_button, LocalizedStrings.getInstance().getString("",
                        "START"));
                holder.setText(R.id.tv_tips, LocalizedStrings.getInstance().getString("",
                        "Start your daily pixel journey"));
                break;

        }
    }

    @Override
    public ViewHolder onCreateDefViewHolder(ViewGroup parent, int viewType) {
        // The base class builds the holder, and the per-type helper is attached right away, so
        // convert can rely on it for types 1 and 2.
        LevelMainAdapter.ViewHolder holder = super.onCreateDefViewHolder(parent,viewType);
        holder.type = viewType;
        switch (holder.type){
            case 2:
                holder.expHolder = new LevelItemHolder(holder.itemView);
                break;
            case 1:
                holder.pictureCard = new PictureItemView(holder.itemView.getContext(),holder
                        .itemView);
                holder.pictureCard.setSelected(false);
                break;
        }
        return holder;
    }

    protected LevelMainAdapter() {
        super(null);
    }

    /**
     * type is the view type the holder was created for; expHolder and pictureCard stay null for
     * types that do not set them.
     */
    public class ViewHolder extends BaseViewHolder {

        int type;
        LevelItemHolder expHolder;
        ItemBase pictureCard;

        public ViewHolder(View view) {
            super(view);
        }
    }
}
