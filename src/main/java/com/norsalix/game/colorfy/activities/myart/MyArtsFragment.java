/*
 * Shows the user's art pictures in a grid and logs which ones stay on screen. loadItems reads the
 * pictures on the database thread, then posts back through loader to swap the list, add spacing
 * once and toggle the empty view. Scrolling and selecting the tab call preloadVisibleItems, which
 * turns completely visible rows into data indexes and queues one delayed message per picture id; a
 * message that fires records a session count and an event for that id. A PICTURES_CHANGED observer
 * registered in onCreateView and removed in onDestroy reloads everything, and hiding the tab
 * cancels pending messages.
 */
package com.norsalix.game.colorfy.activities.myart;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.art.color.number.coloring.book.cn.R;
import com.talsaria.ads.AdManager;
import com.talsaria.localization.LocalizedStrings;
import com.talsaria.util.WeakHandler;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.commons.util.Event;
import com.tormerio.commons.event.EventCenter;
import com.tormerio.commons.event.EventListener;
import com.norsalix.game.colorfy.activities.navigation.ActivityLauncher;
import com.norsalix.game.colorfy.activities.navigation.PageTracker;
import com.norsalix.game.colorfy.activities.view.SpacingItemDecoration;
import com.norsalix.game.colorfy.model.AppEvent;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.model.picture.PictureManager;
import com.norsalix.game.colorfy.model.provider.PictureProvider;
import com.norsalix.game.colorfy.painting.view.ImageButtonView;
import com.norsalix.game.colorfy.stats.EventLogger;
import com.norsalix.game.colorfy.stats.RoundStats;
import com.norsalix.game.colorfy.util.ScreenUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MyArtsFragment extends Fragment implements View.OnClickListener{
    private RecyclerView recyclerView;
    /**
     * Set to 3 on tablets in onCreateView, then read by the layout manager and by the decoration
     * built on the first load.
     */
    private int spanCount = 2;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.ItemDecoration itemDecoration;
    /**
     * Replaced by reference on each load rather than changed in place.
     */
    private List<PictureInfo> items = new ArrayList<>();

    private WeakHandler loader = new WeakHandler();

    private ViewStub emptyStub;
    private MyArtsAdapter adapter;
    private ActivityLauncher.DrawSource settingsHelper;
    /**
     * Lets a load that finishes after onDestroy return without touching views.
     */
    private boolean destroyed = false;

    /**
     * Mirrors setUserVisibleHint; preloadRange does nothing while it is false.
     */
    private boolean visibleToUser = false;

    /**
     * Any event it receives triggers a full reload, whatever its name or data.
     */
    private EventListener dataListener = new EventListener() {
        @Override
        public final void onReceive(String name, Event data) {
            loadItems();
        }
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            preloadVisibleItems();
        }

        @Override
        public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // While a fling settles the work is skipped; onScrollStateChanged recomputes once the
            // state changes.
            if (MyArtsFragment.this.recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_SETTLING) {
                MyArtsFragment.this.preloadVisibleItems();
            }
        }
    };

    /**
     * Delay for each queued message as sendMessageDelayed takes it, read through ConfigReader with
     * 500 as its first argument.
     */
    private int preloadDelay = ConfigReader.getInt(500, new String[]{});
    /**
     * Used as a set of the ids seen on the last preload pass (values are always empty); ids in it
     * are not queued again.
     */
    private Map<String, String> preloadedKeys = new HashMap<>();
    /**
     * Each message carries the data position in what and the picture id in obj.
     */
    private WeakHandler preloader = new WeakHandler(new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            RoundStats.incrementSessionCount();
            Map<String, String> eventHistory = new HashMap<>();
            eventHistory.put("id", (String) msg.obj);
            eventHistory.put("source", "");
            RoundStats.addEventRecord(eventHistory);
            return true;
        }
    });
    private void preloadRange(int first, int last) {
        if (!this.visibleToUser) return;
        // The caller clamps first to 0, so this mostly trips on last; with one header and only the
        // header completely visible, last is 0 − 1 = -1.
        if (first < 0 || last < 0) return;
        preloadItems(first, last);
    }

    private void preloadItems(int first, int last) {
        Map<String, String> preloadRequests = new HashMap<>();
        try {
            // An empty list makes last -1, so the loop is skipped and the seen set becomes empty.
            if (last >= items.size()) last = items.size() - 1;
            for (int position = first; position <= last; ++position) {
                PictureInfo item = this.items.get(position);
                if (item == null || item.getId() == null) continue;
                // The id enters the new set before the skip checks, so every visible id is
                // remembered even when it is not queued again.
                preloadRequests.put(item.getId(), "");

                if (preloadedKeys.containsKey(item.getId())) continue;
                // hasMessages matches on what, so a picture still waiting at this position is not
                // queued twice.
                if (preloader.hasMessages(position)) continue;
                Message message = Message.obtain();
                message.what = position;
                message.obj = item.getId();
                preloader.sendMessageDelayed(message, preloadDelay);
            }
            // Ids that scrolled out drop from the set and are queued again when they come back;
            // their pending messages are not cancelled here.
            preloadedKeys = preloadRequests;
        } catch (Exception e) {
        }
    }

    @Override
    public final void onClick(View v) {
        // Opening the gallery also logs whether ScreenUtils reports a new or old user.
        if(v.getId() == R.id.settings_btn_open) {
            ActivityLauncher.openGallery(getActivity());
            String raw_value = ScreenUtils.isNewUser() ? "NewUser" : "OldUser";
            EventLogger.logSettings("UserType", raw_value);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_arts, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.myArt_recyclerView);
        emptyStub = (ViewStub) rootView.findViewById(R.id.empty_stubCompat);
        settingsHelper = new ActivityLauncher.DrawSource(ActivityLauncher.DrawSource.DrawSourceKind.MY_ART, null);
        ImageButtonView settingBtn = (ImageButtonView) rootView.findViewById(R.id.settings_btn_open);
        ScreenUtils.refreshScreenMetrics();
        settingBtn.setVisibility(View.GONE);

        // The adapter wraps the current list, and loadItems starts before the adapter is attached;
        // its result arrives later through loader.
        adapter = new MyArtsAdapter(items);
        loadItems();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(this.scrollListener);


        if(ScreenUtils.isTablet()) {
            this.spanCount = 3;
            // The horizontal padding scales with width: 1536 px gives 1536 × 30 / 768 = 60 px on
            // each side.
            int padding = (int) (ScreenUtils.getScreenWidth() * 30.0F / 768.0F);
            this.recyclerView.setPadding(padding, 0, padding, 0);
        } else {
            this.spanCount = 2;
        }
        layoutManager = new GridLayoutManager(getActivity(), spanCount, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        /*ad*/
        if (AdManager.isEnabled("Art_Carousel")){
            Calendar adCalendar = Calendar.getInstance();
            SimpleDateFormat dfYear;
            SimpleDateFormat dfMonthDay;
            // Chinese text gets its own year pattern; other languages use the localized locale.
            if (LocalizedStrings.getInstance().isChinese()){
                dfYear = new SimpleDateFormat("yyyy \u5e74", Locale.CHINA);
                dfMonthDay = new SimpleDateFormat("", Locale.CHINA);
            } else {
                dfYear = new SimpleDateFormat("yyyy", LocalizedStrings.getInstance().getLocale());
                dfMonthDay = new SimpleDateFormat("", LocalizedStrings.getInstance().getLocale());
            }
            String year = dfYear.format(adCalendar.getTime());
            String monthDay = dfMonthDay.format(adCalendar.getTime());
            PictureInfo pictureInfo = null;

            View dailyAdView = LayoutInflater.from(getContext()).inflate(R.layout.item_ad_in_levelmain, recyclerView, false);
            int w = ScreenUtils.getScreenWidth();
            // The header is two-thirds of screen width tall, so 720 px on a 1080 px screen.
            dailyAdView.getLayoutParams().height = w * 2 / 3;

            View layoutDaily = dailyAdView.findViewById(R.id.layout_daily);
            layoutDaily.setVisibility(View.VISIBLE);
            TextView tvYear = (TextView) layoutDaily.findViewById(R.id.tv_year);
            TextView tvXp = (TextView) layoutDaily.findViewById(R.id.tv_exp);
            TextView tvButton = (TextView) layoutDaily.findViewById(R.id.tv_button);
            TextView tvTips = (TextView) layoutDaily.findViewById(R.id.tv_tips);
            TextView tvDate = (TextView) layoutDaily.findViewById(R.id.tv_month_day);
            tvTips.setText(LocalizedStrings.getInstance().getString("", "Start your daily pixel journey"));
            tvButton.setText(LocalizedStrings.getInstance().getString("", "START"));
            if (pictureInfo != null) {
                tvXp.setText(String.format(LocalizedStrings.getInstance().getString("", "%s EXP"), pictureInfo.getIndex()));
            }
            tvYear.setText(year);
            tvDate.setText(monthDay);

            // The header shifts adapter positions by one, which preloadVisibleItems undoes by
            // subtracting the header count.
            adapter.addHeaderView(dailyAdView);
        }
        /*ad*/
        EventCenter.addObserver(AppEvent.PICTURES_CHANGED, this.dataListener);
        return rootView;
    }

    @Override
    public final void onDestroy() {
        // Set before anything else, so a load that completes during teardown bails out.
        destroyed = true;
        super.onDestroy();
        EventCenter.removeObserver(AppEvent.PICTURES_CHANGED, this.dataListener);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Resuming re-logs the page and reruns preloading only when this tab is the visible one.
        if (this.visibleToUser) {
            selectMyArtTab();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        EventLogger.logPictureShow();
        // With the set empty, the next pass queues every visible id again; messages already queued
        // still fire.
        this.preloadedKeys.clear();
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visibleToUser = isVisibleToUser;
        if (visibleToUser) {
            selectMyArtTab();
        } else {
            // Hiding the tab cancels every pending message, so pictures left on screen when the
            // user switches away are not recorded.
            this.preloader.cancelAll();
            this.preloadedKeys.clear();
        }
    }


    public final void loadItems() {
        Runnable insertRunnable = new Runnable() {
            @Override
            public final void run() {
                PictureProvider manager = PictureManager.getInstance();
                // The query runs on the database thread; only the posted runnable touches the list
                // and views.
                final List<PictureInfo> picturesInfos = manager.getMyArtPictures();
                loader.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (destroyed) return;

                        items = picturesInfos;


                        // The decoration is added once, so repeated loads do not stack spacing.
                        // Tablets use SpacingItemDecoration with 17 dp, phones
                        // GridSpacingItemDecoration.
                        if (itemDecoration == null) {
                            if (ScreenUtils.isTablet()) {
                                int spacing = (int) ScreenUtils.dpToPx(17.0F);
                                itemDecoration = new SpacingItemDecoration(spanCount, spacing);
                            } else {
                                itemDecoration = new GridSpacingItemDecoration(spanCount);
                            }
                            recyclerView.addItemDecoration(itemDecoration);
                        }
                        adapter.setData(items);
                        // Headers and footers count too, so with the ad header shown the empty
                        // stub stays hidden even with no pictures.
                        int itemCount = items.size() + adapter.getHeaderLayoutCount()+adapter.getFooterLayoutCount();
                        emptyStub.setVisibility(itemCount <= 0 ? View.VISIBLE : View.GONE);
                    }
                });
            }
        };

        PictureManager.getInstance().runInDatabaseThread(insertRunnable);

    }

    private void selectMyArtTab() {
        PageTracker.setCurrentPage(PageTracker.PageType.MY_ART);
        preloadVisibleItems();
    }

    private void preloadVisibleItems() {
        // This can be called before onCreateView, from setUserVisibleHint, while layoutManager and
        // adapter are still null.
        if (layoutManager == null) return;
        // Layout positions include headers; with one header, a first position of 0 becomes -1 and
        // is clamped to 0 below.
        int firstVisiblePosition = ((GridLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition()- adapter.getHeaderLayoutCount();
        int lastVisiblePosition = ((GridLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition()- adapter.getHeaderLayoutCount();
        if(firstVisiblePosition < 0)firstVisiblePosition =0;
        preloadRange(firstVisiblePosition, lastVisiblePosition);
    }
}
