/*
 * Shows a collapsing banner, a row of tags and a grid of picture covers loaded from the picture
 * database, and filters the grid by the selected tag. The picture list is read on the database
 * thread, then the adapter, grid layout and listeners are built on the main thread, so most grid
 * members stay null until that post runs. Scrolling, resume and visibility changes pass the
 * completely visible range into delayed per-picture statistics messages. On first build it also
 * decides, from a stored time and count, whether to give free pictures through a reward dialog. On
 * destroy it stops the banner and unregisters the display-change listener.
 */
package com.norsalix.game.colorfy.activities.categoryMain;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.art.color.number.coloring.book.cn.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.talsaria.ui.AppBarStateListener;
import com.talsaria.util.SpUtils;
import com.talsaria.util.WeakHandler;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.commons.util.Event;
import com.tormerio.commons.event.EventCenter;
import com.tormerio.commons.event.EventListener;
import com.norsalix.game.colorfy.activities.navigation.ActivityLauncher.DrawSource;
import com.norsalix.game.colorfy.activities.navigation.PageTracker;
import com.norsalix.game.colorfy.activities.categoryMain.entity.BannerItem;
import com.norsalix.game.colorfy.activities.categoryMain.entity.MultiTypeItem;
import com.norsalix.game.colorfy.activities.categoryMain.entity.PictureEntry;
import com.norsalix.game.colorfy.activities.categoryMain.adapter.CategoryMainAdapter;
import com.norsalix.game.colorfy.activities.categoryMain.view.BannerView;
import com.norsalix.game.colorfy.activities.categoryMain.view.TagRecyclerView;
import com.norsalix.game.colorfy.config.RemoteConfig;
import com.norsalix.game.colorfy.config.RemoteConfig.AlertType;
import com.norsalix.game.colorfy.dialog.BaseDialog;
import com.norsalix.game.colorfy.dialog.logindialogs.CloseOnlyDialog;
import com.norsalix.game.colorfy.dialog.logindialogs.RewardOverDialog;
import com.norsalix.game.colorfy.dialog.logindialogs.RewardScrollDialog;
import com.norsalix.game.colorfy.model.AppConfig;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.model.RetentionConfig;
import com.norsalix.game.colorfy.model.reward.RewardPicker;
import com.norsalix.game.colorfy.model.picture.PictureManager;
import com.norsalix.game.colorfy.util.ScreenUtils;
import com.norsalix.game.colorfy.stats.EventLogger;
import com.norsalix.game.colorfy.stats.RoundStats;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CategoryMainFragment extends Fragment {

    /**
     * Current filter; starts at 0, so the first build shows the full view, and is changed only by
     * tag clicks.
     */
    int selectedTag;
    private AppBarLayout appBarLayout;
    /**
     * Footer with policy links, inflated in onCreateView and attached to the adapter only after
     * the grid is built.
     */
    View footerView;
    /**
     * Set in onDestroy and checked by the main-thread post in onCreateView, so a database load
     * that finishes after destruction does not build the grid.
     */
    boolean destroyed;
    /**
     * 显示每个类别封面列表的RecyclerView
     */
    RecyclerView picRecyclerView;
    TagRecyclerView tagRecyclerView;
    CategoryMainAdapter adapter;
    GridLayoutManager layoutManager;
    GridSpacingDecoration spacingDecoration;
    private BannerView bannerView;
    /**
     * Grid column count: set to 3 on tablets and 2 otherwise when the grid is built.
     */
    int spanCount = 2;
    /**
     * Full, unfiltered list of category pictures, replaced on the database thread and filtered by
     * updateItemList on the main thread; updateItemList casts every element to PictureEntry.
     */
    List<MultiTypeItem> items = new ArrayList<>();
    /**
     * Counts onResume calls so the banner is restarted only on resumes after the first.
     */
    private int resumeCount = 0;
    /**
     * Mirrors the last setUserVisibleHint value; visible-item statistics are gathered only while
     * it is true.
     */
    private boolean userVisible = false;
    /**
     * Registered after the grid is built and removed in onDestroy; on each
     * category_display_changed event it reloads the list on the database thread and reapplies the
     * current filter on the main thread, which needs the adapter to exist.
     */
    EventListener categoryDisplayListener = new EventListener() {

        @Override
        public void onReceive(String eventName, Event notification) {
            PictureManager.getInstance().runInDatabaseThread(new Runnable() {
                @Override
                public void run() {
                    items = new ArrayList<>();
                    for (PictureInfo pictureInfo : PictureManager.getInstance().getCategoryPictures()) {
                        items.add(new PictureEntry(pictureInfo));
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            updateItemList();
                        }
                    });

                }
            });
        }
    };

    /**
     * Delay in milliseconds before a visible picture is reported, read from config with 500 as the
     * default.
     */
    private int positionEventDelay = ConfigReader.getInt(500, new String[]{"Application", "position_event_new_ui"});

    /**
     * Keys are the picture ids seen in the last visible-range pass; the values are unused. An id
     * still visible from the previous pass is not queued again.
     */
    private Map<String, String> pendingPicIds = new HashMap<>();

    /**
     * Receives the delayed message for each visible picture, whose obj is the picture id, and
     * records a session count, a round event, an event record with source Page_Category and a
     * recommend entry for that picture.
     */
    private WeakHandler messageQueue = new WeakHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            RoundStats.incrementSessionCount();
            Map<String, String> eventRecord = new HashMap<>();
            eventRecord.put("id", (String) msg.obj);
            eventRecord.put("source", "Page_Category");
            RoundStats.reportRoundEvent(com.norsalix.game.colorfy.model.picture.PictureManager.getInstance().getPicture((String) msg.obj));
            RoundStats.addEventRecord(eventRecord);
            RoundStats.recordRecommendPicture((String) msg.obj);
            return true;
        }
    });

    /**
     * First completely visible position from the last range check on the bonus tab, or -1; lets
     * reaching the top log the banner topic once rather than on every check.
     */
    int lastStartPosition = -1;

    /**
     * Takes the completely visible range; a range of -1, meaning no item is completely visible, or
     * a hidden page resets the top tracker and sends nothing.
     */
    private void onVisibleRangeChanged(int showStart, int showEnd) {
        if (!(userVisible && showStart >= 0 && showEnd >= 0)) {
            lastStartPosition = -1;
            return;
        }
        // Only the bonus tab can hold the banner row, so top-of-list tracking applies just there.
        if (selectedTag == -1) {
            // 仅在刚回到列表顶部时记录一次
            if (showStart == 0 && RetentionConfig.isEnabled() && !AppConfig.Instance.isRetentionRemoved() && lastStartPosition != 0) {
                EventLogger.logCustomTopicEvent(RetentionConfig.Topic.BANNER);
            }
            lastStartPosition = showStart;
        }
        postVisibleItemEvents(showStart, showEnd);
    }

    /**
     * Queues one delayed message per picture in the range, with the adapter position in what; a
     * position that already has a pending message, or an id seen in the previous pass, is skipped.
     * Example: with 2 to 5 visible after 2 to 4 were seen, only the picture at 5 is queued. Any
     * exception drops the whole pass and leaves pendingPicIds as it was.
     */
    private void postVisibleItemEvents(int first, int last) {

        try {
            Map<String, String> tempMap = new HashMap<>();
            for (int current = first; current <= last; current++) {

                // Positions are read from the adapter's own list, so they match what is on screen.
                // Non-picture rows such as the banner, and the footer row past the list (null),
                // are skipped.
                MultiTypeItem shownItem = adapter.getItem(current);
                if (!(shownItem instanceof PictureEntry)) {
                    continue;
                }
                PictureEntry picEntry = (PictureEntry) shownItem;
                PictureInfo pictureInfo = picEntry.picture;
                if (pictureInfo != null && pictureInfo.getId() != null) {
                    tempMap.put(pictureInfo.getId(), "id");
                    if (!pendingPicIds.containsKey(pictureInfo.getId()) && !messageQueue.hasMessages(current)) {
                        Message message = Message.obtain();
                        message.what = current;
                        message.obj = pictureInfo.getId();
                        messageQueue.sendMessageDelayed(message, positionEventDelay);
                    }
                }
            }
            // Replacing the set rather than merging it means a picture scrolled out and back in is
            // queued again.
            pendingPicIds = tempMap;
        } catch (Exception ignore) {
        }
    }

    /**
     * Reads the completely visible range from the grid; does nothing before the grid is built,
     * which happens only after the database load.
     */
    final void refreshVisibleItems() {
        if (layoutManager == null) {
            return;
        }
        int first = layoutManager.findFirstCompletelyVisibleItemPosition();
        int last = layoutManager.findLastCompletelyVisibleItemPosition();
        onVisibleRangeChanged(first, last);
    }

    /**
     * Builds the list for the current filter from items, hands it to the adapter with a draw
     * source of matching kind, and points the spacing decoration at the same list.
     */
    final void updateItemList() {
        // 0: 全部, -1: 奖励, 其他为分类标签
        if (selectedTag == 0) {
            List<MultiTypeItem> categoryPreviewPics = new ArrayList<>();
            // Pictures whose isReady() is true belong to the bonus tab, so the full view leaves
            // them out.
            for (MultiTypeItem item : items) {
                PictureEntry pictureEntry = (PictureEntry) item;
                if (pictureEntry.picture.isReady()) {
                    continue;
                }
                categoryPreviewPics.add(item);
            }
            adapter.updateData(categoryPreviewPics, new DrawSource(DrawSource.DrawSourceKind.GALLERY_ALL, ""));
            if (spacingDecoration != null) {
                spacingDecoration.items = categoryPreviewPics;
            }
        } else if (selectedTag == -1) {
            List<MultiTypeItem> categoryPreviewPics = new ArrayList<>();
            for (MultiTypeItem item : items) {
                PictureEntry pictureEntry = (PictureEntry) item;
                if (pictureEntry.picture.isReady()) {
                    categoryPreviewPics.add(item);
                }
            }
            // When the retention campaign is on and not removed, a banner row goes in at position
            // 0, so pictures start at position 1 on this tab.
            if (RetentionConfig.isEnabled() && !AppConfig.Instance.isRetentionRemoved()) {
                //没有去掉留存
                categoryPreviewPics.add(0, new BannerItem(RetentionConfig.getTitle(), RetentionConfig.getDescription(),
                        ScreenUtils.buildLinkParams(AppContext.getContext(), RetentionConfig.getLinkUrl(), RetentionConfig.getLinkExtra()), RetentionConfig.getImageUrl()));
            }
            adapter.updateData(categoryPreviewPics, new DrawSource(DrawSource.DrawSourceKind.CAROUSEL_BONUS, ""));
            if (spacingDecoration != null) {
                spacingDecoration.items = categoryPreviewPics;
            }

        } else {

            List<MultiTypeItem> categoryPreviewPics = new ArrayList<>();
            for (MultiTypeItem item : items) {
                PictureEntry pictureEntry = (PictureEntry) item;
                // A picture belongs to a tag when its paint count for that tag id is present and
                // not 0; ready pictures are still left out, as in the full view.
                if (pictureEntry.picture.getPaintCounts().get(selectedTag) == null || pictureEntry.picture.getPaintCounts().get(selectedTag) == 0) {
                    continue;
                }
                if (pictureEntry.picture.isReady()) {
                    continue;
                }
                categoryPreviewPics.add(item);
            }
            adapter.updateData(categoryPreviewPics, new DrawSource(DrawSource.DrawSourceKind.GALLERY_CATEGORY, ""));
            if (spacingDecoration != null) {
                spacingDecoration.items = categoryPreviewPics;
            }
        }
    }

    /**
     * Inflates and sizes the views at once; the adapter, grid, listeners and reward check wait
     * until the picture load finishes on the database thread.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tag_main_fragment, container, false);
        appBarLayout = (AppBarLayout) view.findViewById(R.id.app_bar);
        picRecyclerView = (RecyclerView) view.findViewById(R.id.pic_recycler);
        bannerView = (BannerView)view.findViewById(R.id.banner);
        tagRecyclerView = (TagRecyclerView) view.findViewById(R.id.tag_recycler);
        // Inflated without a parent because the adapter attaches it as a footer later.
        footerView = inflater.inflate(R.layout.main_link_layout, null);
        footerView.findViewById(R.id.btn_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String privacyPolicyUrl = "https://studio.example/";
                // Each link button opens the URL from config, and falls back to the built-in
                // address when the config has none.
                String configUrl = ConfigReader.getString(privacyPolicyUrl, new String[]{"Application", "MAGIC_ARTS", "PrivacyPolicyURL"});
                ScreenUtils.openUrl(getContext(), configUrl);
            }
        });
        footerView.findViewById(R.id.btn_terms_of_service).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String termsOfServiceUrl = "https://studio.example/terms-of-service.html";
                String configUrl = ConfigReader.getString(termsOfServiceUrl, new String[]{"Application", "MAGIC_ARTS", "TermsOfServiceURL"});
                ScreenUtils.openUrl(getContext(), configUrl);
            }
        });

        // 平板适配边距
        if (ScreenUtils.isTablet()) {
            // Side padding scales with screen width: a 1536 px wide tablet gets 1536 * 30 / 768 =
            // 60 px on each side.
            int ggap = (int) (ScreenUtils.getScreenWidth() * 30f / 768f);
            picRecyclerView.setPadding(ggap, 0, ggap, 0);
        }

        appBarLayout.addOnOffsetChangedListener(new AppBarStateListener() {
            @Override
            public void onStateChanged(int state) {
                // The tag row is solid white only when the app bar is fully collapsed, and
                // transparent in every other state.
                if (state == AppBarStateListener.State.COLLAPSED) {
                    tagRecyclerView.setBackgroundColor(0xffffffff);
                } else {
                    tagRecyclerView.setBackgroundColor(0x00ffffff);
                }
            }
        });

        // 适配banner比例。
        ViewGroup.LayoutParams lp = bannerView.getLayoutParams();
        CollapsingToolbarLayout.LayoutParams ctlp = (CollapsingToolbarLayout.LayoutParams) lp;
        // Banner height follows width: a 1080 px phone gets 1080 * 156 / 250 = 673 px, and a 1536
        // px tablet gets 1536 * 0.48828125 = 750 px.
        ctlp.height = ScreenUtils.isTablet() ? (int) (ScreenUtils.getScreenWidth() * 0.48828125f) : (int) (ScreenUtils.getScreenWidth() * 156f / 250);

        PictureManager.getInstance().runInDatabaseThread(new Runnable() {
            @Override
            public void run() {
                // The list is rebuilt on the database thread, then the grid is set up in a post to
                // the main thread, because views may only be touched there.
                items = new ArrayList<>();
                List<PictureInfo> allPictureInfo = PictureManager.getInstance().getCategoryPictures();
                for (PictureInfo pictureInfo : allPictureInfo) {
                    items.add(new PictureEntry(pictureInfo));
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed) {
                            return;
                        }
                        // The adapter starts with the full list; updateItemList below replaces it
                        // with the filtered one.
                        adapter = new CategoryMainAdapter(items);

                        if (ScreenUtils.isTablet()) {
                            spanCount = 3;
                            layoutManager = new GridLayoutManager(getActivity(), spanCount, GridLayoutManager.VERTICAL, false);
                            picRecyclerView.setLayoutManager(layoutManager);
                        } else {
                            // The phone gap is a fixed share of width, for example 1080 * 0.0467
                            // gives 50 px; tablets get no spacing decoration and rely on the
                            // padding set earlier.
                            int gap = (int) (ScreenUtils.getScreenWidth() * 0.04666666666666667);
                            spanCount = 2;
                            layoutManager = new GridLayoutManager(getActivity(), spanCount, GridLayoutManager.VERTICAL, false);
                            picRecyclerView.setLayoutManager(layoutManager);
                            spacingDecoration = new GridSpacingDecoration(spanCount, gap, items);
                            picRecyclerView.addItemDecoration(spacingDecoration);
                        }

                        updateItemList();
                        picRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                super.onScrollStateChanged(recyclerView, newState);
                                refreshVisibleItems();
                            }

                            @Override
                            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                super.onScrolled(recyclerView, dx, dy);
                                // Ranges are not checked while a fling is settling;
                                // onScrollStateChanged checks again when the scroll state changes,
                                // such as when the list comes to rest.
                                if (picRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_SETTLING) {
                                    refreshVisibleItems();
                                    if (dy > 0) {
                                        EventLogger.logSlide(true);
                                    } else if (dy < 0) {
                                        EventLogger.logSlide(false);
                                    }
                                }
                                lastStartPosition = -1;
                            }

                        });
                        try {

                            // Caps fling speed at a config percentage of the default, 10 when
                            // unset, so a default of 8000 px/s becomes 8000 * 0.10 = 800. The
                            // field is set by reflection, and if that fails the default speed
                            // stays.
                            float scale = (float) ConfigReader.getInt(10, new String[]{"Application", "image_list_slide_speed_max"}) / 100f;
                            Field field = RecyclerView.class.getDeclaredField("mMaxFlingVelocity");
                            field.setAccessible(true);
                            field.set(picRecyclerView, (int) ((float) picRecyclerView.getMaxFlingVelocity() * scale));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        tagRecyclerView.setOnTagClickListener(new TagRecyclerView.OnTagClickListener() {
                            @Override
                            public void onTagSelected(int tagId) {
                                // A tag click changes the filter and rebuilds the list straight
                                // away.
                                selectedTag = tagId;
                                updateItemList();
                            }
                        });

                        picRecyclerView.setAdapter(adapter);

                        // Every position asked about gets one span, so each item fills one grid
                        // cell.
                        adapter.setSpanSizeLookup(new BaseQuickAdapter.SpanSizeLookup() {
                            @Override
                            public int getSpanSize(GridLayoutManager gridLayoutManager, int position) {
                                return 1;
                            }
                        });

                        // Registered only now so a display change cannot call updateItemList
                        // before the adapter exists.
                        EventCenter.addObserver("category_display_changed", categoryDisplayListener);
                        adapter.addFooterView(footerView);

                        // Decides whether to offer free pictures: LAST_PIC_SENT_OUT_TIME holds
                        // when pictures were last given and LAST_PIC_SENT_OUT_COUNT how many
                        // offers since the count was reset; a max of 0 or less turns offers off.
                        boolean alert = false;
                        int alertSendCount = RemoteConfig.getLoginMax();
                        if (alertSendCount > 0) {
                            long lastTime = SpUtils.getLong("LAST_PIC_SENT_OUT_TIME");
                            // On the first run the time is only stored, so no offer can come
                            // before a later build.
                            if (lastTime == 0) {
                                SpUtils.putLong("LAST_PIC_SENT_OUT_TIME", System.currentTimeMillis());
                            } else {
                                // The interval is configured in minutes: 30 gives 30 * 60 * 1000 =
                                // 1,800,000 ms.
                                long sendInterval = RemoteConfig.getLoginTime() * 60L * 1000L;
                                long currTime = System.currentTimeMillis();

                                int flag = ScreenUtils.daysBetween(lastTime, currTime);

                                // On the same day an offer needs the interval to have passed and
                                // fewer offers than the max: with max 3 and count 2 it shows, with
                                // count 3 it does not. A negative day difference, such as a clock
                                // set back, gives no offer; a later day resets the count to 0 and
                                // offers at once.
                                if (flag == 0) {
                                    if (currTime - lastTime >= sendInterval) {
                                        int rewardCount = SpUtils.getInt("LAST_PIC_SENT_OUT_COUNT", 0);
                                        if (rewardCount < alertSendCount) {
                                            alert = true;
                                        }
                                    }
                                } else if (flag < 0) {
                                    alert = false;
                                } else {
                                    SpUtils.putInt("LAST_PIC_SENT_OUT_COUNT", 0);
                                    alert = true;
                                }
                            }
                        }

                        if (alert) {

                            // No pictures picked gives ALL_PIC_LOCKED; fewer than asked for, such
                            // as 2 of 3, gives OVER; otherwise the configured type is used.
                            final List<PictureInfo> pictureInfoList = RewardPicker.pickPictures(RemoteConfig.getLoginCount());
                            AlertType alertType = AlertType.NO;
                            if (pictureInfoList.size() <= 0) {
                                alertType = AlertType.ALL_PIC_LOCKED;
                            } else {
                                alertType = RemoteConfig.getAlertType();
                                if (pictureInfoList.size() < RemoteConfig.getLoginCount()) {
                                    alertType = AlertType.OVER;
                                }
                            }
                            // Runs when the dialog closes: stores the time, adds one to the count
                            // and unlocks the picked pictures with source LOGIN.
                            BaseDialog.DismissListener dismissListener = new BaseDialog.DismissListener() {
                                @Override
                                public void onDismiss() {
                                    SpUtils.putLong("LAST_PIC_SENT_OUT_TIME", System.currentTimeMillis());
                                    SpUtils.putInt("LAST_PIC_SENT_OUT_COUNT", SpUtils.getInt("LAST_PIC_SENT_OUT_COUNT", 0) + 1);
                                    PictureManager.getInstance().addPictures(pictureInfoList, PictureInfo.UnlockSource.LOGIN);

                                }
                            };

                            BaseDialog dialog = null;
                            switch (alertType) {
                                case SCROLL:
                                    dialog = RewardScrollDialog.create(getFragmentManager(), pictureInfoList);
                                    break;
                                case OVER:
                                    dialog = RewardOverDialog.create(getFragmentManager(), pictureInfoList);
                                    break;
                                // The close-only dialog is shown here and also gets the dismiss
                                // listener, which then unlocks an empty list but still updates the
                                // time and count.
                                case ALL_PIC_LOCKED:
                                    dialog = new CloseOnlyDialog();
                                    ((CloseOnlyDialog) dialog).show(getFragmentManager(), "");
                                    break;
                                // With type NO the pictures are granted at once, without any
                                // dialog.
                                case NO:
                                    dismissListener.onDismiss();
                                    break;
                            }

                            if (dialog != null) {
                                dialog.setDismissListener(dismissListener);
                            }

                            // Logged whichever type was chosen, including NO.
                            EventLogger.logEvent("login_pic", new String[]{"all_get", alertType.name()});
                        }

                    }

                });
            }
        });
        return view;
    }

    /**
     * Marks the fragment destroyed so a pending load post stops early, stops the banner's auto
     * scroller, flags the tag row and unregisters the display listener.
     */
    @Override
    public final void onDestroy() {
        destroyed = true;
        if (bannerView != null) {
            BannerView banner = bannerView;
            banner.destroyed = true;
            if (banner.autoScroller != null) {
                banner.autoScroller.stop();
                banner.autoScroller = null;
            }
        }
        if (tagRecyclerView != null) {
            tagRecyclerView.destroyed = true;
        }
        EventCenter.removeObserver("category_display_changed", categoryDisplayListener);
        super.onDestroy();
    }

    /**
     * Restarts the banner on later resumes and, when the page is visible, reports the visible
     * range again.
     */
    @Override
    public final void onResume() {
        super.onResume();
        resumeCount++;
        // 首次之后的每次恢复都重新启动banner
        if (resumeCount > 1) {
            bannerView.resume();
        }
        if (userVisible) {
            refreshVisibleItems();
        }
    }

    /**
     * Flushes the picture-show log and forgets the previous visible set, so pictures still on
     * screen after returning are queued again.
     */
    @Override
    public final void onStop() {
        super.onStop();
        EventLogger.logPictureShow();
        pendingPicIds.clear();
    }

    /**
     * When shown, sets the current page and reports the visible range; when hidden, drops every
     * pending message and the visible set so nothing is reported for a hidden page.
     */
    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        if (isVisibleToUser) {
            PageTracker.setCurrentPage(PageTracker.PageType.LEVEL);
            refreshVisibleItems();
            return;
        }
        messageQueue.cancelAll();
        pendingPicIds.clear();
    }

    /**
     * Item offsets for the phone grid, with a quarter gap above and below each cell. With a 50 px
     * gap, position 0 gets left 50 and right 12, and position 1 gets left 12 and right 50, so two
     * quarter gaps make a 24 px gutter between columns.
     */
    static final class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spanCount;
        private int spacing;
        /**
         * Set to the adapter's current list by updateItemList; getItemOffsets does not read it.
         */
        List<MultiTypeItem> items;

        private GridSpacingDecoration(int spanCount, int spacing, List<MultiTypeItem> items) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.items = items;
        }

        @Override
        public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The position can be -1 for a view being removed; -1 % spanCount is -1 in Java, so it
            // falls to the quarter-gap branch.
            int position = parent.getChildAdapterPosition(view);
            int top = spacing / 4;
            int bottom = spacing / 4;
            int left;
            int right;
            // 第一列左侧、第二列右侧留整段间距，其余留四分之一
            if (position % spanCount == 0) {
                left = spacing;
                right = spacing / 4;
            } else if (position % spanCount == 1) {
                left = spacing / 4;
                right = spacing;
            } else {
                left = spacing / 4;
                right = spacing / 4;
            }
            outRect.top = top;
            outRect.bottom = bottom;
            outRect.left = left;
            outRect.right = right;
        }
    }

}
