/*
 * Shows the login rewards as an endlessly repeating two-row strip of thumbnails that drifts
 * sideways on its own while a mask blocks touches. create stores the list and shows the dialog,
 * bindViews looks up the views, and scheduleShow attaches an adapter, a two-span horizontal
 * staggered layout manager and a spacing decoration to the list. A one-time layout listener then
 * shifts the strip by one item width and starts a slow smooth scroll towards the last adapter
 * position. The adapter maps every position back onto the reward list with a modulo.
 */
package com.norsalix.game.colorfy.dialog.logindialogs;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.art.color.number.coloring.book.cn.R;
import com.chad.library.adapter.base.BaseViewHolder;
import com.talsaria.localization.LocalizedTextView;
import com.norsalix.game.colorfy.activities.view.ScaledImageView;
import com.norsalix.game.colorfy.dialog.BaseDialog;
import com.norsalix.game.colorfy.dialog.ThumbnailBinder;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public final class RewardScrollDialog extends BaseDialog {
    private PictureAdapter pictureAdapter;
    private LocalizedTextView countText;
    private RecyclerView recyclerView;
    /**
     * Set by create; it must be non-empty, because the adapter divides positions by its size.
     */
    private List<PictureInfo> rewards = new ArrayList<PictureInfo>();
    private SmoothScrollLayoutManager layoutManager;

    public static RewardScrollDialog create(FragmentManager fragmentManager,
                                            List<PictureInfo> rewardInfos) {
        RewardScrollDialog dialog = new RewardScrollDialog();
        // Assigned before show so scheduleShow finds the list when the dialog is laid out.
        dialog.rewards = rewardInfos;
        dialog.show(fragmentManager, "");
        return dialog;
    }

    @Override
    public void bindViews(View parent) {
        TextView closeBtn = (TextView) parent.findViewById(R.id.login_dialog_close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Consumes clicks so the list underneath cannot be touched
        View rlMask = parent.findViewById(R.id.login_scroll_recycle_mask);
        rlMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        countText = (LocalizedTextView) parent.findViewById(R.id.login_dialog_get_count);
        recyclerView = (RecyclerView) parent.findViewById(R.id.login_dialog_recycle);
    }

    @Override
    public void readArguments(Bundle bundle) {
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_login_scroll;
    }

    @Override
    public void scheduleShow() {
        // The count shows the real list size, not the endless adapter item count.
        countText.setLocalizedFormat("100116", new Object[]{"" + rewards.size()});
        pictureAdapter = new PictureAdapter(rewards, getContext());
        layoutManager = new SmoothScrollLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(pictureAdapter);
        recyclerView.addItemDecoration(new SpacingItemDecoration());
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Offset by the half-height item, then scroll slowly towards the end
                        View firstHalfItem = layoutManager.findViewByPosition(1);
                        // If the item at position 1 is not laid out yet, the offset is skipped and
                        // only the smooth scroll starts.
                        if (firstHalfItem != null)
                            recyclerView.scrollBy(firstHalfItem.getWidth(), 0);
                        // Integer.MAX_VALUE is the adapter's last position, so the target is
                        // practically never reached and the strip keeps drifting at the slow speed
                        // set in SmoothScrollLayoutManager.
                        recyclerView.smoothScrollToPosition(Integer.MAX_VALUE);
                        // Removing the listener after the first pass stops later layouts from
                        // repeating the offset and restarting the scroll.
                        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    @SuppressWarnings("WeakerAccess")
    final static class PictureAdapter extends RecyclerView.Adapter {

        private List<PictureInfo> rewards;
        private Context context;
        private final int normalType = 0;
        /**
         * The two type values only need to differ from each other.
         */
        private final int halfTopType = 2;

        public PictureAdapter(List<PictureInfo> rewardFlies, Context context) {
            super();
            this.rewards = rewardFlies;
            this.context = context;
        }

        // Effectively endless; positions wrap around the reward list
        @Override
        public int getItemCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 1 gets the spacer layout; every other position, including 0, shows a
            // picture.
            if (position == 1)
                return halfTopType;
            return normalType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PictureViewHolder pictureViewHolder = (PictureViewHolder) holder;
            // The spacer holder is never bound, so its picture field is never used.
            if (pictureViewHolder.getItemViewType() == normalType) {
                // With three rewards, position 0 shows reward 0, position 1 is the spacer, 2 shows
                // reward 2, 3 shows reward 0 and 4 shows reward 1; an empty list would make this
                // modulo divide by zero.
                int realPos = (position) % rewards.size();
                PictureInfo pictureInfo = rewards.get(realPos);
                ThumbnailBinder.bind(pictureInfo, pictureViewHolder.context,
                        pictureViewHolder.picture);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == halfTopType) {
                view = LayoutInflater.from(context)
                        .inflate(R.layout.login_recylet_half_top, null);
            } else {
                view = LayoutInflater.from(context).inflate(R.layout
                        .login_pic_item, null);
            }
            return new PictureViewHolder(view, context);
        }

        @SuppressWarnings("WeakerAccess")
        final static class PictureViewHolder extends BaseViewHolder {
            ScaledImageView picture;
            Context context;

            public PictureViewHolder(View itemView, Context context) {
                super(itemView);
                this.context = context;
                picture = (ScaledImageView) itemView.findViewById(R.id.picture_item);
            }
        }

    }

    /**
     * Horizontal staggered grid with two spans, i.e. two rows that scroll sideways, whose smooth
     * scrolls run at a fixed slow pace.
     */
    static final class SmoothScrollLayoutManager extends StaggeredGridLayoutManager {
        private Context context;
        private LinearSmoothScroller linearSmoothScroller;

        public SmoothScrollLayoutManager(Context context) {
            super(2, StaggeredGridLayoutManager.HORIZONTAL);
            this.context = context;
        }

        @Override
        public void smoothScrollToPosition(final RecyclerView recyclerView, RecyclerView.State state, final int position) {
            // The scroller is created once and reused; each call retargets and restarts it.
            if (linearSmoothScroller == null) {
                linearSmoothScroller = new LinearSmoothScroller(context) {
                    @Override
                    public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // LinearSmoothScroller reads this value as milliseconds per pixel, so 20
                        // gives 50 pixels per second whatever the screen density.
                        return 20f;
                    }
                };
            }
            linearSmoothScroller.setTargetPosition(position);
            startSmoothScroll(linearSmoothScroller);
        }
    }

    /**
     * Pads every item so that neighbouring items end up twice the per-side spacing apart.
     */
    final class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        {
            // The converted gap is halved and truncated to an int; for instance, a converted value
            // of 21 gives 10 per side.
            this.spacing = (int) (ScreenUtils.dpToPx(10.512f) / 2);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int top = 0;
            int bottom = 0;
            int left = spacing;
            int right = spacing;

            // Span 0 (the first row) gets space below and span 1 gets space above, so the rows are
            // two spacings apart while the strip's outer top and bottom edges get none.
            final int spanIndex = ((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex() % 2;
            if (spanIndex == 0)
                bottom = spacing;
            else
                top = spacing;
            outRect.top = top;
            outRect.bottom = bottom;
            outRect.left = left;
            outRect.right = right;
        }
    }
}
