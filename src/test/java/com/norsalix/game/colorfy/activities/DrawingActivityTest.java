/*
 * Robolectric tests of the drawing screen. Each test opens a picture through ActivityLauncher from
 * a bare host activity, or builds an activity straight from an intent. Cells are painted by
 * picking a palette colour and tapping the anchor that ArtCoreData's region table gives for that
 * cell. The tests then check the paint model, the picture's state and which activity is started
 * next. Work that arrives later is awaited by idling the main looper, often in polling loops with
 * a 10 second limit. Helpers open a new picture, start one (paint one cell and leave), and drive
 * the preview panel and its confirm dialog for started work.
 */
package com.norsalix.game.colorfy.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.norsalix.game.colorfy.painting.PaintingSessionTest.tap;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.art.color.number.coloring.book.cn.R;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.norsalix.game.colorfy.activities.level.LevelCompleteActivity;
import com.norsalix.game.colorfy.activities.navigation.ActivityLauncher;
import com.norsalix.game.colorfy.activities.navigation.ActivityLauncher.DrawSource;
import com.norsalix.game.colorfy.activities.preview.PreviewActivity;
import com.norsalix.game.colorfy.activities.preview.PreviewFragment;
import com.norsalix.game.colorfy.activities.view.ScaledImageView;
import com.norsalix.game.colorfy.dialog.confirm.ConfirmDialogBase;
import com.norsalix.game.colorfy.model.ArtCoreData;
import com.norsalix.game.colorfy.model.Catalogue;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.model.PictureLoader;
import com.norsalix.game.colorfy.model.paint.PaintModel;
import com.norsalix.game.colorfy.model.picture.PictureItem;
import com.norsalix.game.colorfy.model.picture.PictureManager;
import com.norsalix.game.colorfy.painting.pen.Pen;
import com.norsalix.game.colorfy.painting.tool.BombStore;
import com.norsalix.game.colorfy.painting.view.PropView;
import com.norsalix.game.colorfy.permission.ShareSource;
import com.norsalix.game.colorfy.share.PictureFileHelper;
import com.norsalix.game.colorfy.view.option.SecondaryOptionView;
import com.norsalix.game.colorfy.view.option.TertiaryOptionView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

/**
 * The drawing screen opened through ActivityLauncher as a picture tap opens it, painted through
 * its palette and PaintingView, and the screens that open from it: the record screen of a
 * finished picture and the preview panel of a started one.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawingActivityTest {
    /**
     * One gallery source goes with every launch; the record screen tests also put it in the intent
     * as show_draw_source.
     */
    private static final DrawSource SOURCE = new DrawSource(DrawSource.DrawSourceKind.GALLERY_ALL, null);
    private FragmentActivity home;

    /**
     * Runs before each test: settling the catalogue lets PictureManager find the pictures, and a
     * plain FragmentActivity acts as launcher, whose started intents are read back from its
     * shadow.
     */
    @Before
    public void loadCatalogue() throws Exception {
        Catalogue.settle();
        home = Robolectric.setupActivity(FragmentActivity.class);
    }

    /** Opens the picture from a tap, as the gallery does, and waits until its palette shows. */
    private DrawingActivity open(String id) throws Exception {
        return openScreen(id).get();
    }

    private ActivityController<DrawingActivity> openScreen(String id) throws Exception {
        PictureInfo picture = PictureManager.getInstance().getPicture(id);
        ActivityLauncher.openPictureByType(home, picture, SOURCE);
        // For a picture not yet started, the launcher must start the drawing screen;
        // chooseInPreview shows that a started one gets the preview instead.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(DrawingActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume before the palette is polled.
        ActivityController<DrawingActivity> controller = Robolectric.buildActivity(DrawingActivity.class, intent).setup();
        DrawingActivity activity = controller.get();
        // The palette gains children only after posted work runs, so each pass sleeps 5 ms and
        // idles the main looper, for at most 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (paletteSize(activity) == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A palette still empty after the limit fails here rather than later inside pick.
        assertTrue(paletteSize(activity) > 0);
        return controller;
    }

    /** Paints the picture's first cell on the drawing screen and leaves it. */
    private void start(String id) throws Exception {
        ActivityController<DrawingActivity> controller = openScreen(id);
        DrawingActivity activity = controller.get();
        // A second reader of the same pack gives the region table: four ints per cell, namely
        // colour index, anchor x, anchor y and area, with the anchor in 2048 space and inside the
        // cell.
        int[] regions = new ArtCoreData(PictureLoader.getPackPath(id)).getRegionData();
        // Taps the first cell's anchor with the pen of that cell's colour.
        tap(activity.paintingView, pick(activity, regions[0]), regions[1], regions[2]);
        assertEquals(1, activity.paintingData.getPaintLogSize());
        // Pausing, stopping and destroying leaves the picture as started work, so the next tap on
        // it opens the preview panel.
        controller.pause().stop().destroy();
    }

    /** Opens a started work from a tap, which shows its preview panel, and picks an option. */
    private PreviewActivity chooseInPreview(String id, Class<?> option) {
        // The picture must already be started here, or the launcher starts the drawing screen and
        // the assert fails.
        ActivityLauncher.openPictureByType(home, PictureManager.getInstance().getPicture(id), SOURCE);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), intent.getComponent().getClassName());
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup options = preview.findViewById(R.id.lin_select);
        // Options are matched by view class, and every option child of that class is clicked.
        for (int i = 0; i < options.getChildCount(); i++) {
            if (option.isInstance(options.getChildAt(i))) {
                options.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return preview;
    }

    /** Confirms the confirm dialog shown over the preview. */
    private static void confirm(PreviewActivity preview) {
        // The confirm button of any ConfirmDialogBase fragment is clicked; the looper is then
        // idled so the confirmed action runs.
        for (Fragment fragment : preview.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ConfirmDialogBase) {
                fragment.getView().findViewById(R.id.tv_confirm).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int paletteSize(DrawingActivity activity) {
        RecyclerView palette = activity.findViewById(R.id.palette_view);
        // Counts laid-out children, not the adapter's item count, and gives 0 while no adapter is
        // attached.
        return palette.getAdapter() == null ? 0 : palette.getChildCount();
    }

    /** Picks the colour of a palette cell as a tap on it does; returns the pen now in hand. */
    private static Pen pick(DrawingActivity activity, int color) {
        RecyclerView palette = activity.findViewById(R.id.palette_view);
        ColorPaletteAdapter adapter = (ColorPaletteAdapter) palette.getAdapter();
        // Scrolling to the item first makes sure a view holder exists at that position; without it
        // findViewHolderForAdapterPosition gives null.
        int position = adapter.findPosition(color);
        palette.scrollToPosition(position);
        // lets a finished colour's pen finish moving to the end of the palette
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        palette.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.color_index).performClick();
        // The position is looked up again after the click, so the pen returned matches the colour
        // even if its item has moved.
        return adapter.items.get(adapter.findPosition(color));
    }

    @Test
    public void aTapPaintsACellWithThePalettesSelectedColour() throws Exception {
        DrawingActivity activity = open("Animal_2.png");
        PaintModel model = activity.paintingData;
        int[] regions = new ArtCoreData(PictureLoader.getPackPath("Animal_2.png")).getRegionData();
        // Picks the first cell's colour, so the tap below lands on a cell of the selected colour.
        Pen pen = pick(activity, regions[0]);
        assertTrue(pen.isSelected());

        tap(activity.paintingView, pen, regions[1], regions[2]);

        // One tap paints one cell: a single log entry, a delta of 1 on that colour's slot, and the
        // picture now PAINTING.
        assertEquals(1, model.getPaintLogSize());
        assertEquals(1, model.getColorRegions().get(regions[0]).delta);
        assertEquals(PictureItem.PaintStatus.PAINTING, activity.pictureMeta.getState());
    }

    @Test
    public void theBombButtonPaintsTheCellsUnderItsPatternAndUsesOneBomb() throws Exception {
        // Two bombs, so the count can show that exactly one was used.
        BombStore.addBombs(2);
        DrawingActivity activity = open("Animal_2.png");
        PropView bombView = activity.penHolderView.bombView;
        assertEquals(View.VISIBLE, bombView.getVisibility());
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP at (0, 0), the end of a press, is dispatched to the bomb view before
        // its pen is used.
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0);
        bombView.dispatchTouchEvent(up);
        up.recycle();
        int[] regions = new ArtCoreData(PictureLoader.getPackPath("Animal_2.png")).getRegionData();

        // The bomb's pen taps the first cell's anchor; idling lets the painting work run.
        tap(activity.paintingView, bombView.pen, regions[1], regions[2]);
        shadowOf(Looper.getMainLooper()).idle();

        // More than one logged cell shows the pattern covered several cells, and one of the two
        // bombs is left.
        assertTrue(activity.paintingData.getPaintLogSize() > 1);
        assertEquals(1, BombStore.getTotalBombCount());
    }

    @Test
    public void restartFromThePreviewClearsThePictureAndReopensIt() throws Exception {
        start("Mandala_2.png");
        // The secondary option is the one that restarts, and it needs the dialog's confirmation.
        PreviewActivity preview = chooseInPreview("Mandala_2.png", SecondaryOptionView.class);
        confirm(preview);

        PictureInfo picture = PictureManager.getInstance().getPicture("Mandala_2.png");
        // After restarting, the state is back to NOT_START and the drawing screen is started again
        // for the same picture id.
        assertEquals(PictureItem.PaintStatus.NOT_START, picture.getState());
        Intent next = shadowOf(preview).getNextStartedActivity();
        assertEquals(DrawingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Mandala_2.png", next.getStringExtra("PICTURE_ID"));
    }

    @Test
    public void deleteFromThePreviewClearsThePicture() throws Exception {
        start("Fantasy_26.png");
        // The tertiary option deletes the work once confirmed.
        confirm(chooseInPreview("Fantasy_26.png", TertiaryOptionView.class));

        PictureInfo picture = PictureManager.getInstance().getPicture("Fantasy_26.png");
        assertEquals(PictureItem.PaintStatus.NOT_START, picture.getState());
        // Settling again before reading the My Art list, which must no longer hold the picture.
        Catalogue.settle();
        assertFalse(PictureManager.getInstance().getMyArtPictures().contains(picture));
    }

    @Test
    public void backLeavesTheDrawingScreenWithThePictureUnfinished() throws Exception {
        DrawingActivity activity = open("Mandala_1.png");
        // A picture opened but not painted: back finishes the screen and leaves the state at
        // START.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(PictureItem.PaintStatus.START, activity.pictureMeta.getState());
    }

    @Test
    public void theDrawingScreenOfTheDefaultPictureCloses() {
        // Built straight from an intent holding the default picture's id; the screen finishes
        // during setup.
        Intent intent = new Intent(home, DrawingActivity.class)
                .putExtra("PICTURE_ID", PictureManager.getInstance().getDefaultPicture().getId());
        assertTrue(Robolectric.buildActivity(DrawingActivity.class, intent).setup().get().isFinishing());
    }

    /** Opens the preview panel of the default picture with its three options. */
    private PreviewActivity previewOfTheDefaultPicture() {
        // Three option masks should give three option views in the panel.
        PreviewActivity.start(home, PictureManager.getInstance().getDefaultPicture().getId(), SOURCE,
                PreviewFragment.OPTION_MASK_8, PreviewFragment.OPTION_MASK_4, PreviewFragment.OPTION_MASK_2);
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return preview;
    }

    @Test
    public void thePreviewPanelOfTheDefaultPictureShowsItsOptions() {
        PreviewActivity preview = previewOfTheDefaultPicture();
        assertEquals(3, ((ViewGroup) preview.findViewById(R.id.lin_select)).getChildCount());
    }

    @Test
    public void aPermissionDeniedBesideAGrantedOneIsTheOnlyOneSentToTheSettings() {
        PreviewActivity preview = previewOfTheDefaultPicture();
        for (Fragment fragment : preview.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PreviewFragment) {
                // A permission result is delivered straight to the fragment, with phone state
                // granted and storage denied; the dialog must name only Storage between the shared
                // prefix and suffix.
                fragment.onRequestPermissionsResult(ShareSource.REQUEST_CODE,
                        new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
            }
        }
        assertEquals(ShareSource.MESSAGE_PREFIX + "Storage" + ShareSource.MESSAGE_SUFFIX,
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theRecreatedPreviewShowsOnePanel() throws Exception {
        start("Animal_4.png");
        // A started picture opens the preview; recreating it, as a configuration change does, must
        // still leave exactly one PreviewFragment.
        ActivityLauncher.openPictureByType(home, PictureManager.getInstance().getPicture("Animal_4.png"), SOURCE);
        ActivityController<PreviewActivity> preview = Robolectric.buildActivity(PreviewActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        preview.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        int panels = 0;
        for (Fragment fragment : preview.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PreviewFragment) {
                panels++;
            }
        }
        assertEquals(1, panels);
    }

    /** Paints every cell of the open picture, which finishes it. */
    private static void paintAll(DrawingActivity activity, String id) throws Exception {
        int[] regions = new ArtCoreData(PictureLoader.getPackPath(id)).getRegionData();
        // Up to three passes, each tapping every cell's anchor with its colour's pen, stopping
        // once the state is FINISHED; a picture still unfinished after three passes fails the
        // assert.
        for (int round = 0; round < 3 && activity.pictureMeta.getState() != PictureItem.PaintStatus.FINISHED; round++) {
            for (int i = 0; i < regions.length / 4; i++) {
                tap(activity.paintingView, pick(activity, regions[i * 4]), regions[i * 4 + 1], regions[i * 4 + 2]);
            }
        }
        assertEquals(PictureItem.PaintStatus.FINISHED, activity.pictureMeta.getState());
        // Idling 5 s lets the work scheduled after completion run, such as starting the record
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void finishingThePictureOpensItsRecordScreen() throws Exception {
        DrawingActivity activity = open("Flower_3.png");
        paintAll(activity, "Flower_3.png");

        // Finishing closes the drawing screen and starts the record screen for the same picture,
        // which must show its record view.
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Flower_3.png", next.getStringExtra("PICTURE_ID"));
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class, next).setup().get();
        assertNotNull(record.findViewById(R.id.record_view));
    }

    @Test
    public void leavingTheRecordScreenOfAFinishedPictureShowsTheLevelNotice() throws Exception {
        DrawingActivity activity = open("Flower_1.png");
        paintAll(activity, "Flower_1.png");
        // The record screen is built from the intent the drawing screen started on completion.
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();

        // Leaving the record screen finishes it and starts the level notice for the same picture.
        record.onBackPressed();

        assertTrue(record.isFinishing());
        Intent next = shadowOf(record).getNextStartedActivity();
        assertEquals(LevelCompleteActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Flower_1.png", next.getStringExtra("PICTURE_ID"));
        LevelCompleteActivity notice = Robolectric.buildActivity(LevelCompleteActivity.class, next).setup().get();
        // a level 1 picture, the first finished today: Level.csv's pic_compl_exp for level 1
        assertEquals("EXP + 50", ((TextView) notice.findViewById(R.id.exp_add_text)).getText().toString());
        // The awesome image gets its GIF only after loading, so each pass sleeps 5 ms and advances
        // the looper 100 ms, for at most 10 s.
        ScaledImageView awesome = notice.findViewById(R.id.level_awesome_image);
        long end = System.currentTimeMillis() + 10000;
        while (!(awesome.getDrawable() instanceof GifDrawable) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(awesome.getDrawable() instanceof GifDrawable);
        // A further 5 s of looper time lets delayed work finish before the progress text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // the level bar filled by the 50 of level 1's 100
        assertEquals("50%", ((TextView) notice.findViewById(R.id.progress_text)).getText().toString());
        // The back button must be visible, and clicking it closes the notice.
        assertEquals(View.VISIBLE, notice.findViewById(R.id.level_button_back).getVisibility());
        notice.findViewById(R.id.level_button_back).performClick();
        assertTrue(notice.isFinishing());
    }

    @Test
    public void theNoticeOfAPictureOutsideTheLevelsSaysDailyChallenge() {
        // Animal_4 is in no level of Levelup_unlock_picture.csv
        Intent intent = new Intent(home, LevelCompleteActivity.class).putExtra("PICTURE_ID", "Animal_4.png");
        // Built straight from an intent, not through a finished picture.
        LevelCompleteActivity notice = Robolectric.buildActivity(LevelCompleteActivity.class, intent).setup().get();
        assertEquals("Daily Challenge", ((TextView) notice.findViewById(R.id.level_complete_text)).getText().toString());
    }

    @Test
    public void savingOnTheRecordScreenWritesThePicturesPng() throws Exception {
        ActivityController<DrawingActivity> controller = openScreen("Animal_4.png");
        DrawingActivity activity = controller.get();
        int[] regions = new ArtCoreData(PictureLoader.getPackPath("Animal_4.png")).getRegionData();
        // the GL thread's part: the surface is made, and the frame after a painted cell saves the
        // picture's preview
        activity.paintingView.touchController.prepare();
        // Paints one cell between prepare and onDrawn, so that frame saves the preview; waiting
        // for saves keeps the record screen from reading unsaved files.
        tap(activity.paintingView, pick(activity, regions[0]), regions[1], regions[2]);
        activity.paintingView.touchController.onDrawn();
        Catalogue.waitForSaves();

        // opened while the drawing screen still holds the picture's session, as on completion
        Intent intent = new Intent(home, RecordActivity.class).putExtra("PICTURE_ID", "Animal_4.png")
                .putExtra("show_draw_source", SOURCE);
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
        // The download button writes the PNG in the background; the loop polls the downloaded flag
        // for at most 10 s.
        record.findViewById(R.id.btn_download).performClick();
        File png = new File(PictureFileHelper.getImagePath("Animal_4.png"));
        long end = System.currentTimeMillis() + 10000;
        while (!record.downloaded && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(record.downloaded);
        // The saved file decodes to a 1024-pixel-wide image, and the tips text reads Saved.
        assertEquals(1024, BitmapFactory.decodeFile(png.getPath()).getWidth());
        assertEquals("Saved", ((TextView) record.findViewById(R.id.record_tips_text)).getText().toString());
    }

    @Test
    public void sharingFromTheRecordScreenOffersThePictureAsAPng() throws Exception {
        DrawingActivity activity = open("Flower_2.png");
        int[] regions = new ArtCoreData(PictureLoader.getPackPath("Flower_2.png")).getRegionData();
        // as on saving, the frame after a painted cell saves the picture's preview
        activity.paintingView.touchController.prepare();
        tap(activity.paintingView, pick(activity, regions[0]), regions[1], regions[2]);
        // waitForSaves makes sure the preview written after this frame is on disk before the
        // record screen opens.
        activity.paintingView.touchController.onDrawn();
        Catalogue.waitForSaves();
        Intent intent = new Intent(home, RecordActivity.class).putExtra("PICTURE_ID", "Flower_2.png")
                .putExtra("show_draw_source", SOURCE);
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class, intent).setup().get();
        // The share button starts a chooser in the background; the loop polls for it, and the
        // chooser's wrapped intent must carry the PNG type.
        record.findViewById(R.id.btn_others).performClick();
        Intent chooser = null;
        long end = System.currentTimeMillis() + 10000;
        while ((chooser = shadowOf(record).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("image/png", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }
}
