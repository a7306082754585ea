/*
 * Binds a mixed list of picture cells (item type 0) and banner cells (item type 1). When a cell is
 * created, onCreateDefViewHolder attaches a type-specific helper to the holder once. On each bind,
 * convert fills that helper from the item. updateData swaps in a new list together with the
 * DrawSource that every picture cell receives, and convert reads that source each time it binds a
 * picture.
 */
package com.norsalix.game.colorfy.activities.categoryMain.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.art.color.number.coloring.book.cn.R;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.talsaria.util.FileUtils;
import com.norsalix.game.colorfy.activities.navigation.ActivityLauncher;
import com.norsalix.game.colorfy.activities.categoryMain.entity.BannerItem;
import com.norsalix.game.colorfy.activities.categoryMain.entity.MultiTypeItem;
import com.norsalix.game.colorfy.activities.categoryMain.entity.PictureEntry;
import com.norsalix.game.colorfy.activities.categoryMain.holder.AdHolder;
import com.norsalix.game.colorfy.activities.item.PictureItemView;
import com.norsalix.game.colorfy.model.PictureInfo;

import java.util.List;

public class CategoryMainAdapter extends BaseMultiItemQuickAdapter<MultiTypeItem, CategoryMainAdapter.ViewHolder> {
	/**
	 * Draw source passed to every picture cell on bind; it starts as GALLERY_ALL with a null
	 * second argument until updateData replaces it.
	 */
	private ActivityLauncher.DrawSource rewardType;

	public CategoryMainAdapter(List<MultiTypeItem> data) {
		super(data);
		// These type numbers must match the itemType that PictureEntry (0) and BannerItem (1) set
		// in their constructors, or convert's casts fail.
		addItemType(0, R.layout.pictureitem);
		addItemType(1, R.layout.ad_item);
		//默认获取方式-画廊
		rewardType =  new ActivityLauncher.DrawSource(ActivityLauncher.DrawSource.DrawSourceKind.GALLERY_ALL, null);
	}

	private void replaceData(List<MultiTypeItem> data) {
		// Keeps the caller's list reference, so the adapter and the caller share the same list
		// afterwards.
		this.mData = data;
		notifyDataSetChanged();
	}

	public final void updateData(List<MultiTypeItem> data, ActivityLauncher.DrawSource rewardType) {
		replaceData(data);
		this.rewardType = rewardType;
	}

	@Override
	public void convert(ViewHolder holder, MultiTypeItem item) {
		switch (item.getItemType()) {
			case 0:
				// The cast holds only because PictureEntry is the item class here that sets
				// itemType 0.
				PictureEntry entry = (PictureEntry) item;
				PictureInfo pictureInfo = entry.picture;
				holder.pictureHolder.setItem(pictureInfo, this.rewardType);
				break;
      		case 1: {
				AdHolder bannerHolder = holder.bannerHolder;
				bannerHolder.item = (BannerItem) item;
				bannerHolder.titleView.setText(bannerHolder.item.title);
				bannerHolder.subtitleView.setText(bannerHolder.item.subtitle);
				// Decodes the banner image from assets synchronously on every bind of a banner
				// cell.
				bannerHolder.imageView.setImageBitmap(FileUtils.loadAssetBitmap(bannerHolder.item.imagePath));
				break;
			}
			default:
				break;
		}
	}


	@Override
	public ViewHolder onCreateDefViewHolder(ViewGroup parent, int viewType) {
		// The base class inflates the layout registered for this viewType; the matching helper is
		// then built around that view.
		ViewHolder viewHolder = super.onCreateDefViewHolder(parent, viewType);

		if(viewType==0){
			viewHolder.pictureHolder = new PictureItemView(viewHolder.itemView.getContext(), viewHolder.itemView);
			viewHolder.pictureHolder.setSelected(true);
		}else if (viewType==1){
			viewHolder.bannerHolder = new AdHolder(viewHolder.itemView);
		}
		return viewHolder;
	}


	/**
	 * Carries one helper per cell; only the field matching the cell's view type is set, and the
	 * other stays null.
	 */
	public class ViewHolder extends BaseViewHolder {

		PictureItemView pictureHolder;
		AdHolder bannerHolder;
		public ViewHolder(View itemView) {
			super(itemView);
		}
	}
}
