/*
 * Robolectric tests of the splash, gallery and My Art screens on the catalogue built from the
 * bundled pictures. Each test settles the catalogue first, and idle settles it again and drains
 * the main looper after every step that changes what the screens show. findText searches a view
 * tree for a TextView with exact text, and shownIds reads picture ids from a grid's adapter, so
 * assertions compare ids in display order. RoundStats event records serve as the log of pictures
 * My Art has shown.
 */
package com.norsalix.game.colorfy.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.art.color.number.coloring.book.cn.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.norsalix.game.colorfy.activities.categoryMain.entity.PictureEntry;
import com.norsalix.game.colorfy.activities.main.MainViewPager;
import com.norsalix.game.colorfy.dialog.logindialogs.RewardScrollDialog;
import com.norsalix.game.colorfy.model.Catalogue;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.model.PictureResourceSync;
import com.norsalix.game.colorfy.model.picture.PictureFiles;
import com.norsalix.game.colorfy.model.picture.PictureManager;
import com.norsalix.game.colorfy.stats.RoundStats;
import com.talsaria.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The home screens on the catalogue the Application starts from the bundle: the splash, the
 * gallery tab and the My Art tab.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    @Before
    public void startCatalogue() {
        Catalogue.settle();
    }

    private static void idle() {
        Catalogue.settle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-ins' placeholder ad: a view carrying the word "Ad". */
    private static View findText(View view, String text) {
        // contentEquals compares the CharSequence without converting it and counts only an exact
        // match, so "Ads" does not match "Ad".
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Searches depth-first in child order; the first match wins, and null means the tree has
        // none.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The ids of the pictures a grid shows, in order (headers and footers left out). */
    private static List<String> shownIds(RecyclerView grid) {
        // The grid's adapter must be a BaseQuickAdapter, or this cast throws.
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) grid.getAdapter();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object item = adapter.getItem(i);
            // Both item shapes are accepted, a PictureEntry wrapping a picture and a bare
            // PictureInfo; items of any other type are skipped.
            if (item instanceof PictureEntry) {
                ids.add(((PictureEntry) item).picture.getId());
            } else if (item instanceof PictureInfo) {
                ids.add(((PictureInfo) item).getId());
            }
        }
        return ids;
    }

    @Test
    public void splashShowsItsAdThenOpensTheHomeScreen() {
        // a returning user (one who has opened pictures) sees the splash ad
        RuntimeEnvironment.getApplication().getSharedPreferences("picture_show_count_storage_file", 0)
                .edit().putInt("picture_show_total", 1).commit();
        assertTrue(PictureManager.getInstance().isInitialized());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        assertNotNull(findText(splash.findViewById(R.id.splash_frame), "Ad"));
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Five seconds of looper time run out the splash's wait, after which it starts
        // MainActivity and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void galleryListsTheCataloguePicturesAndATagFiltersThem() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.pic_recycler);
        assertEquals(Arrays.asList("Animal_1.png", "Flower_1.png", "Fantasy_1.png", "Mandala_1.png"), shownIds(grid));

        RecyclerView tags = (RecyclerView) home.findViewById(R.id.tag_recycler);
        // The label's parent is the clickable tag cell, and performClick returns true only when a
        // click listener ran.
        View flowers = (View) findText(tags, "Flowers").getParent();
        assertTrue(flowers.performClick());
        idle();
        assertEquals(Arrays.asList("Flower_1.png"), shownIds(grid));
    }

    @Test
    public void everyPictureTappedInTheGalleryOpensForColouring() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.pic_recycler);
        List<String> ids = shownIds(grid);
        for (int i = 0; i < ids.size(); i++) {
            final ImageView thumbnail = (ImageView) grid.getChildAt(i).findViewById(R.id.picture_item_bg);
            // a cell takes taps once its thumbnail is drawn
            long end = System.currentTimeMillis() + 20000;
            while (thumbnail.getDrawable() == null && System.currentTimeMillis() < end) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }

            assertTrue(grid.getChildAt(i).performClick());
            Intent drawing = shadowOf(home).getNextStartedActivity();
            assertEquals(DrawingActivity.class.getName(), drawing.getComponent().getClassName());
            assertEquals(ids.get(i), drawing.getStringExtra("PICTURE_ID"));
            // the drawing screen shows the picture's palette once the picture has loaded
            RecyclerView palette = Robolectric.buildActivity(DrawingActivity.class, drawing).setup().get()
                    .findViewById(R.id.palette_view);
            end = System.currentTimeMillis() + 10000;
            while (palette.getChildCount() == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(5);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The picture id is the assertion message, so a failed run names the picture whose
            // palette stayed empty.
            assertTrue(ids.get(i), palette.getChildCount() > 0);
        }
    }

    @Test
    public void myArtListsTheStartedPictures() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((MainViewPager) home.findViewById(R.id.main_view_pager)).setCurrentItem(1);
        idle();
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.myArt_recyclerView);
        // The grid starts empty, so none of the bundled pictures counts as started at first.
        assertEquals(new ArrayList<String>(), shownIds(grid));

        // the drawing session starts a picture as it opens it
        PictureManager.getInstance().getPicture("Flower_2.png").setFree(true);
        idle();
        assertEquals(Arrays.asList("Flower_2.png"), shownIds(grid));
    }

    @Test
    public void theHomeScreenStopsAfterMyArtHasShownAPicture() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        ((MainViewPager) home.get().findViewById(R.id.main_view_pager)).setCurrentItem(1);
        PictureManager.getInstance().getPicture("Flower_2.png").setFree(true);
        idle();
        // My Art records a picture as shown once it has been in view for half a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home.pause().stop();
        // The one-second wait above puts the stop after My Art has recorded Flower_2.png, which
        // the next test confirms by reading the records before stopping.
        assertTrue(RoundStats.getEventRecords().isEmpty());
    }

    @Test
    public void theHomeScreenStopsAfterAShownPictureLeftTheCatalogue() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        ((MainViewPager) home.get().findViewById(R.id.main_view_pager)).setCurrentItem(1);
        PictureManager.getInstance().getPicture("Flower_2.png").setFree(true);
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> shown = new ArrayList<>();
        // Each record is a map whose id entry names the picture that was shown.
        for (Map<String, String> record : RoundStats.getEventRecords()) {
            shown.add(record.get("id"));
        }
        assertTrue(shown.contains("Flower_2.png"));
        // a folder sync turns the picture off
        String csv = PictureFiles.getPictureObjectCsvPath();
        // Changes the second field of the Flower_2.png row from 1 to 0; replace needs an exact
        // text match, so the row must begin with Flower_2.png,1, for the change to apply.
        Catalogue.write(csv, FileUtils.readFileText(csv).replace("Flower_2.png,1,", "Flower_2.png,0,"));
        // The picture objects are reloaded from the CSV first and PictureManager's pictures
        // second, after which getPicture returns null for the removed id.
        PictureResourceSync.loadPictureObjects();
        PictureManager.getInstance().reloadPictures();
        idle();
        assertNull(PictureManager.getInstance().getPicture("Flower_2.png"));
        home.pause().stop();
        // The stop must cope with a shown picture that has left the catalogue and still leave the
        // record list empty.
        assertTrue(RoundStats.getEventRecords().isEmpty());
    }

    @Test
    public void theScrollingLoginRewardDialogShowsThePictures() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // as the gallery's login alert shows it, with the bundle's reward set
        RewardScrollDialog dialog = RewardScrollDialog.create(home.getSupportFragmentManager(),
                PictureManager.getInstance().getPictures(Arrays.asList("Mandala_2.png", "Flower_2.png", "Animal_2.png")));
        // the list drifts on for ever: frames are drawn only as the clock is moved on
        ShadowChoreographer.setPaused(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView cells = (RecyclerView) dialog.getView().findViewById(R.id.login_dialog_recycle);
        ImageView picture = (ImageView) cells.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.picture_item);
        // Thumbnails need real time to load, so each pass sleeps and moves the paused clock on by
        // 10 ms, for up to twenty seconds.
        long end = System.currentTimeMillis() + 20000;
        while (picture.getDrawable() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertNotNull(picture.getDrawable());
    }
}
