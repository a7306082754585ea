/*
 * Binds art pictures to cells inflated from the pictureitem layout. Each ViewHolder builds a
 * PictureItemView presenter once, and convert hands that presenter the picture plus one MY_ART
 * draw source shared by every cell.
 */
package com.norsalix.game.colorfy.activities.myart;

import android.view.View;

import com.art.color.number.coloring.book.cn.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.norsalix.game.colorfy.activities.item.ItemBase;
import com.norsalix.game.colorfy.activities.item.PictureItemView;
import com.norsalix.game.colorfy.activities.navigation.ActivityLauncher;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.util.ScreenUtils;

import java.util.List;

public class MyArtsAdapter extends BaseQuickAdapter<PictureInfo, MyArtsAdapter.ViewHolder> {
    private ActivityLauncher.DrawSource settings;

    public MyArtsAdapter(List data) {
        super(R.layout.pictureitem, data);
        settings = new ActivityLauncher.DrawSource(ActivityLauncher.DrawSource.DrawSourceKind.MY_ART, null);
    }

    public final void setData(List<PictureInfo> data) {
        // The caller's list becomes the backing list itself, not a copy, and every cell is
        // redrawn.
        this.mData = data;
        notifyDataSetChanged();
    }

    @Override
    public void convert(ViewHolder holder, PictureInfo item) {
        holder.presenter.setItem(item, settings);
    }

    public class ViewHolder extends BaseViewHolder {
        ItemBase presenter;

        public ViewHolder(View view) {
            super(view);
            presenter = new PictureItemView(view.getContext(), view);
            // Metrics are refreshed after the presenter is built, for each new holder.
            ScreenUtils.refreshScreenMetrics();
            presenter.clearRefreshPending();

        }
    }
}
