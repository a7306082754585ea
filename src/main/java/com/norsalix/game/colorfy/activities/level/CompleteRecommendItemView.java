/*
 * Shows one recommended picture as a thumbnail with a heart badge, and logs a click event when the
 * thumbnail is tapped. Every constructor runs initView, which inflates the same layout and creates
 * the views and tracker before bind can be called. bind can then run again to point the same view
 * at another PictureInfo.
 */
package com.norsalix.game.colorfy.activities.level;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.art.color.number.coloring.book.cn.R;
import com.norsalix.game.colorfy.activities.navigation.ActivityLauncher;
import com.norsalix.game.colorfy.activities.view.ScaledImageView;
import com.norsalix.game.colorfy.dialog.ThumbnailBinder;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.stats.EventLogger;

public class CompleteRecommendItemView extends FrameLayout {
    private View heartView;
    /**
     * Built once in initView with the COMPLETE_RECOMMEND kind and an empty label, then shared by
     * every click this view logs.
     */
    private ActivityLauncher.DrawSource tracker;
    public interface Callback {}

    public CompleteRecommendItemView(Context context) {
        super(context);
        initView();
    }

    public CompleteRecommendItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CompleteRecommendItemView(Context context, AttributeSet attrs,
                                     int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.item_level_notice_recommend, this);
        heartView = findViewById(R.id.iv_ic_heart);
        pictureView = findViewById(R.id.iv);
        tracker = new ActivityLauncher.DrawSource(
                ActivityLauncher.DrawSource.DrawSourceKind.COMPLETE_RECOMMEND, "");
    }

    private ScaledImageView pictureView;
    public final void bind(final PictureInfo item, CompleteRecommendItemView.Callback callback) {
        ThumbnailBinder.bind(item, getContext(), pictureView);
        // The heart is hidden for shared pictures and shown otherwise; setting it on each bind
        // keeps a rebound view from keeping the previous picture's state.
        heartView.setVisibility(item.isShared() ? GONE : VISIBLE);
        // Setting the listener replaces the earlier one, so after a rebind a tap logs only the
        // latest item with this view's tracker.
        pictureView.setOnClickListener(v -> {
            EventLogger.logClickEvent(item, tracker);
        });
    }
}
