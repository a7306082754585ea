/*
 * Binds a strip of text tags, highlighting the tag whose adapter position equals selectedPosition
 * with bold text and a selection bar. The initial selection comes from AppConfig. Tags of type
 * SELECTED also refresh a NewPicHolder badge and register it as AppConfig's tag listener.
 */
package com.norsalix.game.colorfy.activities.categoryMain.adapter;

import android.view.View;
import android.widget.TextView;

import com.art.color.number.coloring.book.cn.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.norsalix.game.colorfy.activities.categoryMain.entity.TagItem;
import com.norsalix.game.colorfy.activities.categoryMain.holder.NewPicHolder;
import com.norsalix.game.colorfy.activities.categoryMain.holder.TagSelectionListener;
import com.norsalix.game.colorfy.model.AppConfig;
import com.norsalix.game.colorfy.util.ScreenUtils;

import java.util.List;

public class TagRecyclerAdapter extends BaseQuickAdapter<TagItem, TagRecyclerAdapter.ViewHolder> {

	public TagRecyclerAdapter(List data) {
		super(R.layout.item_tag_text, data);
		// The initial highlight is the second tag when the config asks for it, otherwise the
		// first.
		selectedPosition = AppConfig.Instance.shouldSelectSecondTag() ? 1 : 0;
	}

	public class ViewHolder extends BaseViewHolder {

		NewPicHolder tagHolder;

		public ViewHolder(View view) {
			super(view);
			tagHolder = new NewPicHolder(view);
		}


	}
	/**
	 * Read on every bind, so a caller that changes it must notify the adapter for the highlight to
	 * move.
	 */
	public int selectedPosition;

	@Override
	public void convert(ViewHolder holder, TagItem data) {
		NewPicHolder newPicHolder =   holder.tagHolder;
		// The holder gets the current selection index on each bind.
		newPicHolder.index = selectedPosition;
		if (data.type == TagItem.TagType.SELECTED) {
			newPicHolder.update();
			// Each bind of a SELECTED tag replaces the global listener, so the most recently bound
			// one is used.
			AppConfig.Instance.tagListener = new TagSelectionListener(newPicHolder);
		} else {
			// Non-SELECTED tags hide the index text and the count badge.
			newPicHolder.indexText.setVisibility(View.GONE);
			newPicHolder.countBadge.setVisibility(View.GONE);
		}


		TextView normalText = (TextView) holder.getView(R.id.tv_normal);
		TextView boldText = (TextView) holder.getView(R.id.tv_bold);
		View view = holder.getView(R.id.view_selected);

		String text = data.text;
		normalText.setText(text);
		boldText.setText(text);

		ScreenUtils.prepare();
		// INVISIBLE rather than GONE keeps both text views and the bar in the layout while only
		// one text shows.
		if (selectedPosition  == holder.getAdapterPosition()) {
			boldText.setVisibility(View.VISIBLE);
			normalText.setVisibility(View.INVISIBLE);
			view.setVisibility(View.VISIBLE);

		} else {
			boldText.setVisibility(View.INVISIBLE);
			normalText.setVisibility(View.VISIBLE);
			view.setVisibility(View.INVISIBLE);
		}

	}
}
