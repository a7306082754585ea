/*
 * Colours bundled pictures the way the drawing screen does. Each test picks a picture, opens its
 * PaintModel by running a PictureLoader whose callback loads the pack, and builds a PaintingView
 * that reads its pen from an ObservableValue. It then taps screen points worked out from the pen's
 * offset and cell size. The checks cover the palette, the paint log and its packed entries,
 * finishing with experience, persistence and replay through AutoPainter, the hint and bomb tools,
 * restart and delete, saving the preview, and fetching a missing pack from a local picture server.
 */
package com.norsalix.game.colorfy.painting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.norsalix.game.colorfy.model.ArtCoreData;
import com.norsalix.game.colorfy.model.Catalogue;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.model.PictureLoader;
import com.norsalix.game.colorfy.model.PictureStats;
import com.norsalix.game.colorfy.model.level.UserLevel;
import com.norsalix.game.colorfy.model.paint.PaintModel;
import com.norsalix.game.colorfy.model.picture.PaintSlot;
import com.norsalix.game.colorfy.model.picture.PictureFiles;
import com.norsalix.game.colorfy.model.picture.PictureItem;
import com.norsalix.game.colorfy.model.picture.PictureManager;
import com.norsalix.game.colorfy.painting.pen.BombPen;
import com.norsalix.game.colorfy.painting.pen.Pen;
import com.norsalix.game.colorfy.painting.pen.HintPen;
import com.norsalix.game.colorfy.painting.pen.PaintingRegion;
import com.norsalix.game.colorfy.painting.pen.PenFactory;
import com.norsalix.game.colorfy.painting.render.Brush;
import com.norsalix.game.colorfy.painting.render.Renderer;
import com.norsalix.game.colorfy.painting.tool.BombStore;
import com.norsalix.game.colorfy.painting.tool.HintStore;
import com.norsalix.game.colorfy.painting.view.PaintingView;
import com.norsalix.game.colorfy.painting.view.RecordView;
import com.talsaria.util.ObservableValue;
import com.talsaria.util.WeakListenerList;

import stubs.PictureFolderServer;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Bundled pictures coloured through their sessions, the painting view and the pens, as the
 * drawing screen drives them, in the catalogue the Application's start builds.
 */
@RunWith(RobolectricTestRunner.class)
public class PaintingSessionTest {
    private Context context;
    private String id;
    private PictureInfo picture;
    /**
     * A second reader of the same pack file as the session, used for the region table and the
     * masks.
     */
    private ArtCoreData pack;
    /**
     * Four ints per cell, as the pack reader gives them: colour, x, y, area.
     */
    private int[] regions;
    /**
     * Holds the load listeners for the whole test so they stay reachable while they are registered
     * with the model's listener list.
     */
    private final List<Object> keep = new ArrayList<>();

    @Before
    public void loadCatalogue() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Catalogue.settle();
    }

    private void pick(String pictureId) {
        id = pictureId;
        picture = PictureManager.getInstance().getPicture(id);
        pack = new ArtCoreData(PictureLoader.getPackPath(id));
        regions = pack.getRegionData();
    }

    /** Opens the picture's session and loads its art pack, as the drawing screen does. */
    private PaintModel open() throws Exception {
        // Polls for up to ten seconds, idling the main looper every 5 ms so callbacks posted from
        // the loader thread get delivered. The loop stops once the model notifies. isLoaded fails
        // the test on a timeout.
        final PaintModel model = picture.getStatus();
        final boolean[] notified = new boolean[1];
        WeakListenerList.Listener loaded = new WeakListenerList.Listener() {
            @Override
            public void onNotify() {
                notified[0] = true;
            }
        };
        keep.add(loaded);
        model.addCallback(loaded);
        new PictureLoader(id, new PictureLoader.PictureLoadListener() {
            @Override
            public void onLoaded(String pictureId, boolean downloaded) {
                model.loadArtPack(PictureLoader.getPackPath(pictureId));
            }

            @Override
            public void onLoadFailed(String pictureId) {
            }
        }).start();
        long end = System.currentTimeMillis() + 10000;
        while (!notified[0] && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(model.isLoaded());
        return model;
    }

    private PaintingView view(ObservableValue<Pen> pens) {
        // The view reads its current pen from pens, so every tap uses whatever was last taken.
        PaintingView view = new PaintingView(context);
        view.setID(id);
        view.setPenPiper(pens);
        view.setInitFinished(true);
        return view;
    }

    /** What the palette does when the user picks a pen. */
    private static void take(ObservableValue<Pen> pens, Pen pen) {
        // The listener is fired directly as well as setting the value, so the view switches pens
        // at once.
        pens.value = pen;
        pens.listener.onValue(pen);
    }

    private static PaintingRegion penOf(PaintModel model, int color) {
        // A region pen bound to the palette slot at that colour index.
        PaintingRegion pen = PenFactory.create(PaintingRegion.class);
        pen.setSlot(model.getColorRegions().get(color));
        return pen;
    }

    private static void tapScreen(PaintingView view, float sx, float sy) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart, so the gesture reads as a tap rather than a
        // drag.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, sx, sy, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, sx, sy, 0);
        view.glView.dispatchTouchEvent(down);
        view.glView.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** Taps the screen where the picture point (x, y) shows. */
    public static void tap(PaintingView view, Pen pen, int x, int y) {
        // Aims at the centre of the picture cell. For example, offsetX 10, cellSize 2 and x 5 give
        // 10 + 5.5*2 = 21.
        tapScreen(view, pen.offsetX + (x + 0.5f) * pen.cellSize, pen.offsetY + (y + 0.5f) * pen.cellSize);
    }

    private static Set<Integer> painted(PaintModel model) {
        Set<Integer> cells = new HashSet<>();
        for (int i = 0; i < model.getPaintLogSize(); i++) {
            short entry = model.getPaintLog()[i];
            // Each entry's colour is its high byte and its cell its low byte. They are mapped to
            // the offset the model reports for that cell, so cell 0 of colour 0 gives 0.
            cells.add(model.getRegionOffset(entry >> 8, entry & 0xFF));
        }
        return cells;
    }

    /** Paints cell i of the region table with its own colour. */
    private void paint(PaintingView view, ObservableValue<Pen> pens, PaintModel model, int i) {
        // Takes the pen of the cell's own colour, then taps the cell's recorded pixel.
        PaintingRegion pen = penOf(model, regions[i * 4]);
        take(pens, pen);
        tap(view, pen, regions[i * 4 + 1], regions[i * 4 + 2]);
    }

    @Test
    public void sessionHasThePacksPaletteAndCells() throws Exception {
        pick("Mandala_2.png");
        PaintModel model = open();
        int[] colors = ArtCoreData.getArtPackColors(pack.handle);
        List<PaintSlot> slots = model.getColorRegions();
        assertEquals(colors.length / 2, slots.size());
        for (int c = 0; c < slots.size(); c++) {
            assertEquals(colors[c * 2], slots.get(c).color);
            assertEquals(colors[c * 2 + 1], slots.get(c).count);
            assertEquals(0, slots.get(c).delta);
        }
        assertEquals(0, model.getPaintLogSize());
        assertEquals(PictureItem.PaintStatus.START, picture.getState());
    }

    @Test
    public void tapPaintsACellOfTheSelectedColourOnly() throws Exception {
        pick("Animal_1.png");
        PaintModel model = open();
        ObservableValue<Pen> pens = new ObservableValue<>();
        PaintingView view = view(pens);
        // the first cell of colour 0, and a colour with no cell near it
        int x = regions[1];
        int y = regions[2];
        byte[] colorMask = new byte[ArtCoreData.SIZE * ArtCoreData.SIZE];
        ArtCoreData.getArtPackColorMasks(pack.handle, colorMask);
        int other = -1;
        // Searches from colour 1 for a colour with no pixel in the 128-pixel square around the
        // cell. A tap with that pen then cannot land on a matching cell. The ternary resets to -1
        // whenever the colour is near, which keeps the search going.
        for (int c = 1; c < model.getColorRegions().size() && other < 0; c++) {
            boolean near = false;
            for (int py = Math.max(0, y - 64); py < Math.min(2048, y + 64) && !near; py++) {
                for (int px = Math.max(0, x - 64); px < Math.min(2048, x + 64) && !near; px++) {
                    near = colorMask[py * 2048 + px] == c;
                }
            }
            other = near ? -1 : c;
        }
        assertTrue(other > 0);

        PaintingRegion wrong = penOf(model, other);
        take(pens, wrong);
        tap(view, wrong, x, y);
        // A pen of the wrong colour adds nothing to the log.
        assertEquals(0, model.getPaintLogSize());

        PaintingRegion right = penOf(model, 0);
        take(pens, right);
        tap(view, right, x, y);
        assertEquals(1, model.getPaintLogSize());
        // Entry 0 means colour 0, cell 0; delta counts the painted cells of that slot.
        assertEquals(0, model.getPaintLog()[0]);
        assertEquals(1, model.getColorRegions().get(0).delta);
        assertEquals(PictureItem.PaintStatus.PAINTING, picture.getState());
    }

    @Test
    public void paintingEveryCellFinishesThePicture() throws Exception {
        pick("Flower_1.png");
        PaintModel model = open();
        ObservableValue<Pen> pens = new ObservableValue<>();
        PaintingView view = view(pens);
        int cells = regions.length / 4;
        // Every pass taps every cell. The log-size check ends the passes as soon as each cell is
        // in the log, with at most three passes.
        for (int round = 0; round < 3 && model.getPaintLogSize() < cells; round++) {
            for (int i = 0; i < cells; i++) {
                paint(view, pens, model, i);
            }
        }
        assertEquals(cells, model.getPaintLogSize());
        for (PaintSlot slot : model.getColorRegions()) {
            assertTrue(slot.isComplete());
        }
        assertEquals(PictureItem.PaintStatus.FINISHED, picture.getState());
        assertEquals(1, PictureStats.getCompleteCount());
        // a level 1 picture, the first finished today: Level.csv's pic_compl_exp for level 1
        assertEquals(50, UserLevel.getExpGained());
    }

    @Test
    public void paintLogSurvivesAReloadAndReplaysInOrder() throws Exception {
        pick("Animal_3.png");
        PaintModel model = open();
        ObservableValue<Pen> pens = new ObservableValue<>();
        PaintingView view = view(pens);
        // Walks the table backwards in steps of three until four cells are painted, so the log
        // order differs from table order. With 40 cells it paints 39, 36, 33 and 30.
        for (int i = regions.length / 4 - 1; i >= 0 && model.getPaintLogSize() < 4; i -= 3) {
            paint(view, pens, model, i);
        }
        short[] log = java.util.Arrays.copyOf(model.getPaintLog(), model.getPaintLogSize());
        assertEquals(4, log.length);
        // The log must be on disk before the session is dropped, or the reopened model would not
        // see it.
        Catalogue.waitForSaves();
        view.release();
        model.removeCallback((WeakListenerList.Listener) null);

        PaintModel reloaded = open();
        assertArrayEquals(log, java.util.Arrays.copyOf(reloaded.getPaintLog(), reloaded.getPaintLogSize()));
        // The per-colour deltas are recomputed from the log, and each must match its slot.
        int[] deltas = new int[reloaded.getColorRegions().size()];
        for (short entry : log) {
            deltas[entry >> 8]++;
        }
        for (int c = 0; c < deltas.length; c++) {
            assertEquals(deltas[c], reloaded.getColorRegions().get(c).delta);
        }

        AutoPainter painter = new AutoPainter(context, id, false, 1.0f);
        final boolean[] finished = new boolean[1];
        painter.finishListener = new RecordView.RecordCompleteListener() {
            @Override
            public void onRecordComplete() {
                finished[0] = true;
            }
        };
        painter.prepare();
        // Empties the first element's Brush queue through reflection, so the list afterwards holds
        // only what the replay adds: a colour and a cell index per replayed entry.
        Brush brush = ((Renderer) painter.elements.get(0)).outlineRenderer.filter;
        Field field = Brush.class.getDeclaredField("pendingPoints");
        field.setAccessible(true);
        List<Integer> points = (List<Integer>) field.get(brush);
        points.clear();
        // Five seconds of looper time let the replay run to its completion callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(finished[0]);
        assertEquals(log.length * 2, points.size());
        for (int i = 0; i < log.length; i++) {
            assertEquals(log[i] >> 8, (int) points.get(i * 2));
            assertEquals(log[i] & 0xFF, (int) points.get(i * 2 + 1));
        }
    }

    @Test
    public void aWhiteColourKeepsThePaletteAndItsPaintOverAReload() throws Exception {
        pick("Animal_1.png");
        // the pack with its first colour turned to opaque white
        File pak = new File(PictureLoader.getPackPath(id));
        // Every entry is copied into a new zip in memory, with colors.txt altered. The bytes then
        // overwrite the pack on disk.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(pak));
             ZipOutputStream out = new ZipOutputStream(bytes)) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                byte[] data = IOUtils.toByteArray(in);
                if (entry.getName().equals("colors.txt")) {
                    // The anchored pattern replaces just the first eight hex digits of the file,
                    // which is the first colour's line.
                    data = new String(data, "UTF-8").replaceFirst("^[0-9A-Fa-f]{8}", "FFFFFFFF").getBytes("UTF-8");
                }
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data);
                out.closeEntry();
            }
        }
        Files.write(pak.toPath(), bytes.toByteArray());
        PaintModel model = open();
        int slots = model.getColorRegions().size();
        ObservableValue<Pen> pens = new ObservableValue<>();
        PaintingView view = view(pens);
        paint(view, pens, model, 0);
        assertEquals(1, model.getColorRegions().get(0).delta);
        Catalogue.waitForSaves();
        view.release();
        model.removeCallback((WeakListenerList.Listener) null);

        PaintModel reloaded = open();
        assertEquals(slots, reloaded.getColorRegions().size());
        // 0xFFFFFFFF is the int -1. The checks show the white colour is kept as a slot, along with
        // its painted cell, rather than dropped.
        assertEquals(0xFFFFFFFF, reloaded.getColorRegions().get(0).color);
        assertEquals(1, reloaded.getColorRegions().get(0).delta);
    }

    @Test
    public void hintMovesToAFreeCellOfTheColourAndUsesOneHint() throws Exception {
        pick("Animal_4.png");
        PaintModel model = open();
        ObservableValue<Pen> pens = new ObservableValue<>();
        PaintingView view = view(pens);
        // Two hints are stored, so using one leaves 1.
        HintStore.addHints(2);
        // the first cell of colour 0 painted, so the hint has to find another
        paint(view, pens, model, 0);
        PaintingRegion colorPen = penOf(model, 0);
        // The colour pen is taken before the hint pen, so the view is back on it once the hint is
        // used.
        take(pens, colorPen);

        take(pens, PenFactory.create(HintPen.class));
        // One second of looper time lets the hint move the view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, HintStore.getTotalHintCount());

        // the free cell now shows at the middle of the screen, with the colour pen in hand
        tapScreen(view, view.glView.getResources().getDisplayMetrics().widthPixels / 2f,
                view.glView.getResources().getDisplayMetrics().heightPixels / 2f);
        assertEquals(2, model.getPaintLogSize());
        // A second cell of colour 0, different from the one painted first.
        assertEquals(0, model.getPaintLog()[1] >> 8);
        assertEquals(2, model.getColorRegions().get(0).delta);
    }

    @Test
    public void bombPaintsTheCellsUnderItsPatternAndUsesOneBomb() throws Exception {
        pick("Fantasy_26.png");
        PaintModel model = open();
        ObservableValue<Pen> pens = new ObservableValue<>();
        PaintingView view = view(pens);
        BombPen bomb = PenFactory.create(BombPen.class);
        take(pens, bomb);
        int x = regions[1];
        int y = regions[2];
        tap(view, bomb, x, y);
        // Without stored bombs the tap paints nothing.
        assertEquals(0, model.getPaintLogSize());

        BombStore.addBombs(2);
        final int[] heard = {-1};
        // A store listener is set up to hear the new count after the bomb is used.
        BombStore store = new BombStore();
        store.listener = new BombStore.BombCountListener() {
            @Override
            public void onBombCountChanged(int count) {
                heard[0] = count;
            }
        };
        tap(view, bomb, x, y);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, BombStore.getTotalBombCount());
        assertEquals(1, heard[0]);
        Set<Integer> cells = painted(model);
        // Offset 0 is the tapped cell. The bomb also painted further cells across more than one
        // colour, so its pattern ignores the selected colour.
        assertTrue(cells.contains(0));
        assertTrue(cells.size() > 1);
        int colors = 0;
        for (int c = 0; c < model.getColorRegions().size(); c++) {
            colors += model.getColorRegions().get(c).delta > 0 ? 1 : 0;
        }
        assertTrue(colors > 1);
    }

    @Test
    public void restartClearsThePaintingAndTheState() throws Exception {
        pick("Fantasy_1.png");
        PaintModel model = open();
        ObservableValue<Pen> pens = new ObservableValue<>();
        PaintingView view = view(pens);
        paint(view, pens, model, 0);
        Catalogue.waitForSaves();
        File sequence = new File(PictureFiles.getSequencePath(id));
        assertTrue(sequence.exists());
        view.release();
        model.removeCallback((WeakListenerList.Listener) null);

        // A PaintModel that is not attached to the released view. Resetting it deletes the
        // sequence file and returns the state to NOT_START.
        PaintModel detached = picture.getPrice();
        detached.resetPicture();
        detached.removeCallback((WeakListenerList.Listener) null);
        assertFalse(sequence.exists());
        assertEquals(PictureItem.PaintStatus.NOT_START, picture.getState());
        // A reopened session starts with an empty log.
        assertEquals(0, open().getPaintLogSize());
    }

    @Test
    public void deleteClearsThePaintingAndTakesThePictureOutOfMyArt() throws Exception {
        pick("Mandala_1.png");
        PaintModel model = open();
        ObservableValue<Pen> pens = new ObservableValue<>();
        PaintingView view = view(pens);
        paint(view, pens, model, 0);
        Catalogue.waitForSaves();
        Catalogue.settle();
        assertTrue(PictureManager.getInstance().getMyArtPictures().contains(picture));
        File drawing = new File(PictureFiles.getDrawingPath(id));
        // The drawing directory holds the picture's sequence file, named after the id.
        assertTrue(new File(drawing, id + "sequence").exists());
        view.release();
        model.removeCallback((WeakListenerList.Listener) null);

        PaintModel detached = picture.getPrice();
        detached.deleteAllCaches();
        detached.removeCallback((WeakListenerList.Listener) null);
        assertFalse(new File(drawing, id + "sequence").exists());
        assertFalse(new File(drawing, id + "_pendata").exists());
        assertEquals(PictureItem.PaintStatus.NOT_START, picture.getState());
        // Settling lets the My Art list refresh after the delete.
        Catalogue.settle();
        assertFalse(PictureManager.getInstance().getMyArtPictures().contains(picture));
    }

    @Test
    public void aFrameAfterAPaintedCellSavesThePreview() throws Exception {
        pick("Animal_2.png");
        PaintModel model = open();
        ObservableValue<Pen> pens = new ObservableValue<>();
        PaintingView view = view(pens);
        File preview = new File(PictureFiles.getPreviewPath(picture));
        // the GL thread's part: the surface is made, then frames are drawn
        view.touchController.prepare();
        // A frame before any cell is painted saves no preview.
        view.touchController.onDrawn();
        Catalogue.waitForSaves();
        assertFalse(preview.exists());

        paint(view, pens, model, 0);
        // After a cell is painted, the next frame saves the preview.
        view.touchController.onDrawn();
        Catalogue.waitForSaves();
        assertTrue(preview.exists());
    }

    @Test
    public void packMissingOnDiskComesFromThePictureServer() throws Exception {
        pick("Flower_2.png");
        File local = new File(PictureLoader.getPackPath(id));
        File served = new File(context.getCacheDir(), "served");
        // Moves the pack into a served folder that mirrors its path from "/resource/Pictures/" on,
        // so the server can hand out the same relative path.
        File copy = new File(served, local.getPath().substring(local.getPath().indexOf("/resource/Pictures/")));
        assertTrue(copy.getParentFile().mkdirs());
        assertTrue(local.renameTo(copy));
        final String[] heard = new String[1];
        PictureLoader.PictureLoadListener listener = new PictureLoader.PictureLoadListener() {
            @Override
            public void onLoaded(String pictureId, boolean downloaded) {
                heard[0] = "loaded " + downloaded;
            }

            @Override
            public void onLoadFailed(String pictureId) {
                heard[0] = "failed";
            }
        };
        new PictureLoader(id, listener).start();
        waitFor(heard);
        // With the pack gone and no server running, loading fails.
        assertEquals("failed", heard[0]);

        PictureFolderServer server = new PictureFolderServer(served);
        try {
            heard[0] = null;
            new PictureLoader(id, listener).start();
            waitFor(heard);
        } finally {
            server.stop();
        }
        // The second load reports a download, and the pack is back at its local path and opens.
        assertEquals("loaded true", heard[0]);
        assertTrue(new ArtCoreData(local.getPath()).isOpen());
    }

    /**
     * Polls for up to ten seconds, idling the main looper every 5 ms, until a listener callback
     * has written a result.
     */
    private static void waitFor(String[] heard) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (heard[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
