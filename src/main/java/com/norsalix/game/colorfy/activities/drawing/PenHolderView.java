/*
 * Hosts the drawing screen's color palette strip and the prop area. After penData is set, init
 * builds the palette adapter and listens to each pen's progress and to the paint model. When a
 * color completes, its cell is marked done in place, or, if a pen animation view is attached, the
 * color is queued and its cell is animated and moved to the end of the strip. Picking a cell
 * scrolls the palette, makes that pen current, pushes it to every observable in penListeners and
 * may show an interstitial. Shared state is pendingColors, the animating flag and the adapter's
 * items and selectedPosition.
 */
package com.norsalix.game.colorfy.activities.drawing;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.art.color.number.coloring.book.cn.R;
import com.talsaria.ads.AdManager;
import com.talsaria.ads.AdStack;
import com.talsaria.ui.SmoothScrollLinearLayoutManager;
import com.talsaria.util.ObservableValue;
import com.talsaria.util.WeakHandler;
import com.tormerio.commons.config.ConfigReader;
import com.norsalix.game.colorfy.activities.ColorPaletteAdapter;
import com.norsalix.game.colorfy.activities.view.PenAnimationView;
import com.norsalix.game.colorfy.activities.view.PenAnimationEndListener;
import com.norsalix.game.colorfy.model.PictureStats;
import com.norsalix.game.colorfy.model.paint.PaintChangeListener;
import com.norsalix.game.colorfy.model.paint.PaintModel;
import com.norsalix.game.colorfy.util.ScreenUtils;
import com.norsalix.game.colorfy.painting.tool.BombStore;
import com.norsalix.game.colorfy.painting.tool.HintStore;
import com.norsalix.game.colorfy.painting.prop.PropType;
import com.norsalix.game.colorfy.painting.pen.BombPen;
import com.norsalix.game.colorfy.painting.pen.Pen;
import com.norsalix.game.colorfy.painting.pen.HintPen;
import com.norsalix.game.colorfy.painting.pen.PaintingRegion;
import com.norsalix.game.colorfy.painting.pen.PenFactory;
import com.norsalix.game.colorfy.painting.view.PaintColorView;
import com.norsalix.game.colorfy.painting.view.PropView;
import com.norsalix.game.colorfy.stats.RoundLog;
import com.norsalix.game.colorfy.tips.TipsController;

import java.util.ArrayList;
import java.util.List;

/**
 * 各种笔
 */
public class PenHolderView extends LinearLayout {
    /**
     * Runs the delayed step that moves an animated cell to the end of the list.
     */
    private WeakHandler handler = new WeakHandler();

    /**
     * Called by the paint model when a color index is done. With no pen animation view, the cell
     * is marked complete and unselected, but only if it is currently laid out. Otherwise the color
     * goes into the queue.
     */
    public PaintModel.PaintListener selectListener = new PaintModel.PaintListener() {
        @Override
        public final void onPageDone(int index, boolean b) {
            ScreenUtils.trace();
            if (penAnimation == null) {
                final int position = penAdapter.findPosition(index);
                if (position >= 0) {
                    final View view = layoutManager.findViewByPosition(position);
                    if (view != null) {
                        final PaintColorView colorIndex = (PaintColorView) view.findViewById(R.id.color_index);
                        if (colorIndex != null) {
                            colorIndex.setSelect(false);
                            colorIndex.setComplete(true);
                        }
                    }
                }
            } else {
                pendingColors.add(index);
                // Goes up once per queued color and down once when that color's move finishes,
                // either at once for an off-screen cell or when its animation ends.
                PenAnimationView.instanceCount++;
                animatePendingColors();
            }
        }
    };
    /**
     * 实际的model
     */
    public PaintModel penData;

    private PaintChangeListener penChangeListener = new PaintChangeListener() {
        @Override
        public final void onChange() {
            // Reacts only when the selected pen's own progress is complete, and uses that pen's
            // color index.
            if (selectedPen == null || !selectedPen.progress.isComplete()) {
                return;
            }

            ScreenUtils.trace();
            final int index = selectedPen.progress.color;
            if (penAnimation == null) {
                final int position = penAdapter.findPosition(index);
                if (position >= 0) {
                    final View view = layoutManager.findViewByPosition(position);
                    if (view != null) {
                        final PaintColorView colorIndex = view.findViewById(R.id.color_index);
                        if (colorIndex != null) {
                            colorIndex.setSelect(false);
                            colorIndex.setComplete(true);
                        }
                    }
                }
            } else {
                pendingColors.add(index);
                PenAnimationView.instanceCount++;
                animatePendingColors();
            }
        }
    };
    /**
     * Colors waiting to animate; they are taken from the end, so the most recent one goes first.
     */
    private ArrayList<Integer> pendingColors = new ArrayList<>();
    /**
     * Counts interstitials that reported success; 0 picks the first-change placement, anything
     * higher picks the other one.
     */
    private int changeCount = 0;
    /**
     * True while one pen animation runs; further colors wait in pendingColors until its end
     * listener continues the queue.
     */
    private boolean animating;
    private ColorPaletteAdapter penAdapter;
    private RecyclerView palette;
    private SmoothScrollLinearLayoutManager layoutManager;
    public PenAnimationView penAnimation;
    public AdManager adManager;
    public TipsController tipsController;

    private RelativeLayout propsArea;
    public PropView bombView;

    /**
     * 当前选中的笔
     */
    private Pen selectedPen;

    /**
     * 实际界面展示的model可以是一个也可以是多个
     */
    public List<ObservableValue<Pen>> penListeners;

    /**
     * Set when an interstitial is requested and cleared in the callback, so a second request
     * cannot start while one is pending.
     */
    private boolean changeAdShown;
    private Context context;
    private AdManager.ResultCallback adCallback = new AdManager.ResultCallback() {
        @Override
        public void onResult(boolean result) {
            changeAdShown = false;
            if (result) {
                changeCount++;
            }
        }
    };

    PaintColorView.BrushPenItemListener colorSelectListener = new PaintColorView.BrushPenItemListener() {

        @Override
        public void onItemSelected(Pen pen) {
            // Scrolls the palette to reveal a neighbour of the tapped cell. Example: with cells 3
            // to 7 fully visible, tapping 3 scrolls to 2 toward the start, tapping 5 does not
            // scroll, and tapping 7 scrolls to 8. Tapping 0 gives -1, which is clamped to 0.
            int position = penAdapter.items.indexOf(pen);
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();

            int target = 0;
            boolean isSmooth = false;
            if (position <= firstVisibleItem) {
                //点击的item位于第一个可见item上或其之前
                target = position - 1;
                layoutManager.setScrollToStart(true);
                isSmooth = true;
            } else if (position < lastVisibleItem) {
                //点击的item位于第一和最后一个可见item之间

            } else {
                target = position + 1;
                //点击的item位于最后一个可见item之后
                layoutManager.setScrollToStart(false);
                isSmooth = true;
            }

            if (isSmooth) {
                // Keeps the target inside the adapter's range.
                if (target < 0) {
                    target = 0;
                } else if (target > penAdapter.getItemCount() - 1) {
                    target = penAdapter.getItemCount() - 1;
                }
                palette.smoothScrollToPosition(target);
            }
            setSelectPen(pen);

            RoundLog.setCurrentPen(pen.penType);

            if (!changeAdShown) {
                PictureStats.getInstance();
                // Ads are requested only once the picture stats show total reaches 2.
                if (PictureStats.getShowTotal() >= 2) {

                    changeAdShown = true;
                    if (changeCount == 0) {
                        // The context is cast to both Activity and FragmentActivity, so the view
                        // must be created with a FragmentActivity.
                        AdStack.showInterstitial((Activity) context, (((FragmentActivity) context).getSupportFragmentManager()), "homepage", "change_pen_1", adCallback);
                    } else {
                        AdStack.showInterstitial((Activity) context, (((FragmentActivity) context).getSupportFragmentManager()), "homepage", "change_pen_other", adCallback);
                    }
                }
            }
        }
    };

    public PenHolderView(Context context) {
        this(context, null);
    }

    public PenHolderView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.context = context;
        // Inflates the palette layout into this view; the horizontal list needs init before it has
        // an adapter.
        LayoutInflater.from(context).inflate(R.layout.view_palette, this);

        palette = findViewById(R.id.palette_view);
        layoutManager = new SmoothScrollLinearLayoutManager(getContext());
        palette.setLayoutManager(layoutManager);
        palette.addItemDecoration(new FirstItemMarginDecoration());
        ScreenUtils.trace();

    }

    /**
     * Takes the most recent queued color and finds its cell. A cell that is not laid out is moved
     * to the end without animation, its count is decremented, and the queue continues. A visible
     * cell gets a slide of the pen view to the cell's center, and 500 ms later the region is moved
     * to the end. When the animation ends, the next color is taken. While animating, this returns
     * and leaves the queue to the end listener. A color whose position is negative leaves the
     * queue without a move.
     */
    private void animatePendingColors() {
        if (pendingColors.size() <= 0) {
            return;
        }
        if (!animating) {
            // size() - 1 is an int, so this removes by index rather than by Integer value.
            int color = pendingColors.remove(pendingColors.size() - 1);
            final int position = penAdapter.findPosition(color);
            if (position >= 0) {
                final View view = layoutManager.findViewByPosition(position);
                if (view == null) {
                    final PaintingRegion region = (PaintingRegion) penAdapter.items.get(position);

                    animating = false;
                    penAdapter.items.remove(position);
                    penAdapter.notifyItemRemoved(position);

                    penAdapter.items.add(region);
                    penAdapter.notifyItemInserted(penAdapter.items.size() - 1);

                    PenAnimationView.instanceCount--;

                    animatePendingColors();
                } else {
                    final PaintColorView item = layoutManager.findViewByPosition(position).findViewById(R.id.color_index);
                    // Returns without animating; the popped color is not put back in the queue.
                    if (item == null) {
                        return;
                    }
                    animating = true;

                    //开启动画
                    penAnimation.removeAllAnimatorListeners();

                    final int left = view.getLeft();
                    final int right = view.getRight();

                    final PaintingRegion p = (PaintingRegion) penAdapter.items.get(position);

                    penAnimation.addAnimatorListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            PenAnimationView.instanceCount--;

                            animating = false;

                            // Clears the highlight and refreshes the last row, where the delayed
                            // step placed the moved region.
                            penAdapter.selectedPosition = -1;
                            penAdapter.notifyItemChanged(penAdapter.items.size() - 1);

                            animatePendingColors();
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            // Highlights the source cell while the pen slides toward it.
                            penAdapter.selectedPosition = position;
                            penAdapter.notifyItemChanged(position);
                        }
                    });

                    penAnimation.setColor(color);

                    PenAnimationView t = penAnimation;
                    // Center of the cell minus half the pen width. Example: left 100, right 200
                    // and pen width 40 give 100 + 50 - 20 = 130. (right - left) / 2 is integer
                    // division, so a width of 101 also gives 50.
                    final float end = left + (right - left) / 2 - t.getWidth() / 2f;
                    PenAnimationEndListener adapter = new PenAnimationEndListener(t);
                    ObjectAnimator animator = ObjectAnimator.ofFloat(t, "translationX", 0, end);
                    animator.addListener(adapter);
                    animator.start();

                    // The item is moved to the end of the list 500 ms into the animation. Its
                    // position is looked up again at that time, since the list may have changed.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int current = penAdapter.items.indexOf(p);
                            penAdapter.items.remove(current);
                            penAdapter.notifyItemRemoved(current);

                            penAdapter.items.add(p);
                            penAdapter.notifyItemInserted(penAdapter.items.size() - 1);

                            // Points the selection at the moved region's new last index.
                            penAdapter.selectedPosition = penAdapter.items.size() - 1;
                        }
                    }, 500);
                }
            }
        }
    }

    /**
     * Deselects the previous pen and selects the new one; pen must not be null. The animation view
     * takes the pen's color only the first time, while colorApplied is false. Every observable
     * gets the pen as its value before its listener, if any, is called.
     */
    final void setSelectPen(final Pen pen) {
        if (selectedPen != null) {
            selectedPen.setSelected(false);
        }
        selectedPen = pen;

        selectedPen.setSelected(true);

        if (penAnimation != null) {
            int color = pen.getColor();
            if (!penAnimation.colorApplied) {
                penAnimation.colorApplied = true;
                penAnimation.setColor(color);
            }
        }
        if (penListeners != null) {
            for (ObservableValue<Pen> listener : penListeners) {
                listener.value = pen;
                if (listener.listener != null) {
                    listener.listener.onValue(pen);
                }
            }
        }
    }

    /**
     * penData must be set before this call. The adapter is built from it, and the progress
     * listener is added to each item present at this point.
     */
    public final void init() {
        penAdapter = new ColorPaletteAdapter(context, penData);
        penAdapter.brushPenListener = colorSelectListener;
        palette.setAdapter(penAdapter);
        for (int i = 0; i < penAdapter.getItemCount(); i++) {
            penAdapter.items.get(i).progress.addListener(penChangeListener);
        }
        penData.addListener(selectListener);
    }

    public void setPropsVisibility(boolean show) {
        // A null propsArea marks the first call, which wires the bomb view once. The nested call
        // at the end finds propsArea set and only applies visibility, and then the outer call
        // applies the requested value.
        if (propsArea == null) {
            bombView = findViewById(R.id.prop_bomb_view);
            bombView.setAdPrepareListener(new PropView.AdPrepareListener() {
                @Override
                public void onPrepare() {
                    if (adManager != null) {
                        ConfigReader.getString("AD is not available,please try again later", new String[]{"Application", "Description", "ad_not_ready"});
                        ScreenUtils.trace();
                    }
                }
            });
            propsArea = findViewById(R.id.props_area);
            PropView.PenListener penListener = new PropView.PenListener() {
                @Override
                public void onPenSelected(Pen pen) {
                    setSelectPen(pen);
                }
            };
            int propType = PropType.BOMB;
            // In the BOMB case the prop view gets a BombPen; a store is created if the pen has
            // none, and the store reports to that pen.
            if (propType == PropType.BOMB) {
                bombView.pen = PenFactory.create(BombPen.class);
                BombPen bombPen = (BombPen) bombView.pen;
                if (bombPen.store == null) {
                    bombPen.store = new BombStore();
                }
                bombPen.store.listener = bombPen;
            } else {
                bombView.pen = PenFactory.create(HintPen.class);
                HintPen hintPen = (HintPen) bombView.pen;
                if (hintPen.store == null) {
                    hintPen.store = new HintStore();
                }
                hintPen.store.listener = hintPen;
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bombView.propImage.getLayoutParams();
                layoutParams.leftMargin = (int) ScreenUtils.scale(9.15f);
                bombView.propImage.setLayoutParams(layoutParams);
            }
            bombView.propType = propType;
            bombView.penListener = penListener;
            // The view gets its own bomb and hint stores, separate from the pen's store.
            bombView.bombStore = new BombStore();
            bombView.hintStore = new HintStore();
            // Both casts require the prop view to implement the pen's bind and change listener
            // interfaces.
            bombView.pen.setBindListener((Pen.PenBindListener) bombView);
            bombView.pen.setChangeListener((Pen.PenChangeListener) bombView);
            bombView.updatePropImage();
            bombView.setPropCount(bombView.getPropAmounts());
            setPropsVisibility(true);
        }
        propsArea.setVisibility(show ? View.VISIBLE : View.GONE);
        bombView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds 14.4 dp of left spacing before the item at adapter position 0 only.
     */
    static final class FirstItemMarginDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            if (position == 0) {
                outRect.left = (int) ScreenUtils.dpToPx(14.4f);
            }
        }
    }
}
