/*
 * Keeps one picture's paint-by-number progress on top of a native art pack: the pack is opened on
 * a private worker thread, and its colour table, region data and saved paint log then feed hit
 * tests, bitmap decoding, and area and progress queries. Painting flows through paintCell or
 * appendPaintLog, which update tile state, persist the log through PictureFileManager's thread and
 * move the picture between painting states. Every native call is wrapped in
 * ArtCoreData.lock/unlock. Lifetime is reference counted: retain raises the count, and
 * removeCallback releases the pack and tears down the handlers and thread once it reaches zero.
 */
package com.norsalix.game.colorfy.model.picture;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.talsaria.util.FileUtils;
import com.talsaria.util.ThreadUtils;
import com.talsaria.util.WeakHandler;
import com.talsaria.util.WeakListenerList;
import com.tormerio.commons.config.ConfigReader;
import com.norsalix.game.colorfy.model.ArtCoreData;
import com.norsalix.game.colorfy.model.PaintSequenceSaveTask;
import com.norsalix.game.colorfy.model.PictureFileManager;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.model.SaveAllTask;
import com.norsalix.game.colorfy.model.paint.PaintModel;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PictureImpl implements PaintModel {
    private final String tag = "PictureImpl";
    PictureInfo picture;
    int width;
    int height;
    private int offsetX = 0;
    private int offsetY = 0;
    short totalCells;
    /**
     * Pairs of ints per colour: the even slot holds the colour id (see getColorIds), the odd slot
     * its cell count.
     */
    int[] colorCounts;
    /**
     * Prefix sums of the cell counts, so that colorOffsets[c] + cell indexes the cell in the
     * region data, four ints per cell.
     */
    int[] colorOffsets;
    List<PaintSlot> colorRegions;
    /**
     * Packed paint entries with the colour in bits 8–15 and the cell in bits 0–7; loadArtPack
     * sizes it at 2048 entries and only the first paintLogSize are valid.
     */
    short[] paintLog;
    short paintLogSize;
    volatile ArtCoreData artPack;
    boolean loaded = false;
    boolean released = false;
    List<Integer> idList;
    List<PictureDelta> pageList;
    private PixelBuffer metadata;
    /**
     * Per-colour progress states read by applyTilePaint and allPagesFinished.
     */
    private final LinkedHashMap<Integer, PageState> pageStates = new LinkedHashMap<>();
    private ArrayList<PictureBounds> changedTiles = new ArrayList<>();
    private List<WeakReference<PaintModel.PaintListener>> listeners = new ArrayList();
    private Map<Integer, Boolean> pageFlags = new LinkedHashMap();
    private boolean finished = false;
    /**
     * Unpainted tiles grouped by colour and keyed by "x_y"; guarded by this object's monitor
     * because paintCell and getFirstTileOfColor both touch it.
     */
    private Map<Integer, Map<String, PictureBounds>> tileIndex = new HashMap();
    /**
     * Indexed as tiles[x][y]; a null slot means no paintable tile at that point.
     */
    private PictureBounds[][] tiles;
    private Map<Integer, List<PictureBounds>> tilesByColor = new HashMap();
    private boolean dirty = false;
    WeakHandler releaseHandler;
    WeakListenerList callbacks = new WeakListenerList();
    private boolean loading = false;
    ArrayList<ArrayList<Object>> undoStack;
    private SessionCallback listener;
    HandlerThread workerThread;
    WeakHandler workerHandler;
    Handler mainHandler;
    WeakHandler cleanupHandler;
    /**
     * Read from ConfigReader with 50 passed first; hitTestColor divides it by the zoom scale to
     * get the search radius.
     */
    private int cacheSize;
    /**
     * Reference count raised by retain and lowered by removeCallback; the constructor leaves it at
     * 0, so callers retain before they register.
     */
    private int pendingCount;
    private Map<Integer, Map<String, Integer>> pageCounts = new HashMap();
    private RegionCache bitmapCache;

    /**
     * The worker and release handlers share one worker looper, so release work queues behind any
     * load still pending there; the main handler delivers load results on the UI thread.
     */
    PictureImpl(PictureInfo picture, PaintModel.SessionCallback listener) {
        this.picture = picture;
        this.listener = listener;
        this.workerThread = new HandlerThread("nopaint");
        this.workerThread.start();
        this.workerHandler = new WeakHandler(this.workerThread.getLooper());
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.releaseHandler = new WeakHandler(this.workerThread.getLooper());
        this.bitmapCache = new RegionCache();
        // Reads an int setting from ConfigReader, passing 50 and an empty key array, and keeps the
        // result as the hit-test radius base.
        this.cacheSize = ConfigReader.getInt(50, new String[0]);
    }

    // Creates an instance without a worker thread or handlers.
    PictureImpl(PictureInfo picture, PaintModel.SessionCallback listener, byte detached) {
        this.picture = picture;
        this.listener = listener;
    }

    // Rotates the low 32 bits right by one byte.
    private static int swapBytes(long value) {
        int bits = (int) value;
        // For example 0x11223344 becomes 0x44112233; updatePageProgress uses this to turn a page's
        // modifiedTime into the page id sent to listeners.
        bits = (bits & 255) << 24 | (bits >> 24 & 255) << 16 | (bits >> 16 & 255) << 8 | bits >> 8 & 255;
        return bits;
    }

    /**
     * Adds up the odd (count) slots of the colour pairs; for [7, 3, 9, 5] it returns 8. The sum is
     * kept in a short, so totals above 32767 wrap.
     */
    static short sumColorCounts(int[] counts) {
        short total = 0;

        for (int color = 0; color < counts.length / 2; ++color) {
            total = (short) (total + counts[color * 2 + 1]);
        }

        return total;
    }

    private void setPageDone(int pageId, boolean done) {
        // Iterates over a copy so a listener that adds or removes listeners inside onPageDone
        // cannot break the loop; cleared weak references are skipped, not pruned.
        Iterator<WeakReference<PaintModel.PaintListener>> iterator = (new ArrayList<>(this.listeners)).iterator();

        while (iterator.hasNext()) {
            WeakReference<PaintModel.PaintListener> reference = iterator.next();
            if (reference != null) {
                PaintModel.PaintListener paintListener = reference.get();
                if (paintListener != null) {
                    paintListener.onPageDone(pageId, done);
                }
            }
        }

        this.pageFlags.put(pageId, done);
    }

    /**
     * Ignores a null state. Otherwise it marks the model dirty and recomputes the picture status:
     * a completed page is reported done and may finish the whole picture, and an incomplete page
     * sets PAINTING and withdraws an earlier done report for that page.
     */
    private void updatePageProgress(PageState state, int index) {
        if (state != null) {
            this.dirty = true;
            int pageId = swapBytes(this.pageList.get(index).modifiedTime);
            if (state.isDone()) {
                this.setPageDone(pageId, true);
                // An empty pageStates map counts as all finished, since allPagesFinished finds
                // nothing undone.
                if (this.allPagesFinished()) {
                    this.picture.setState(PictureItem.PaintStatus.FINISHED);
                    this.finished = true;
                } else {
                    this.picture.setState(PictureItem.PaintStatus.PAINTING);
                }
            } else {
                this.picture.setState(PictureItem.PaintStatus.PAINTING);
                if (this.pageFlags.get(index) != null && this.pageFlags.get(index).booleanValue()) {
                    this.setPageDone(pageId, false);
                    if (this.finished) {
                        this.finished = false;
                    }
                }
            }

        }
    }

    static void clearList(List list) {
        if (list != null) {
            list.clear();
        }
    }

    /**
     * Expects pageStates to hold an entry for this colour, since the state is dereferenced without
     * a null check; painted tiles are also queued in changedTiles.
     */
    private void applyTilePaint(boolean painted, PictureBounds tile, int color) {
        PageState state = this.pageStates.get(color);
        if (painted) {
            state.markPainted();
            this.changedTiles.add(tile);
        } else {
            state.markUnpainted();
        }

        this.updatePageProgress(state, color);
    }

    private boolean isOutOfBounds(int x, int y) {
        return x < 0 || x >= this.width || y < 0 || y >= this.height;
    }

    private boolean allPagesFinished() {
        Iterator<Map.Entry<Integer, PageState>> iterator = this.pageStates.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<Integer, PageState> entry = iterator.next();
            if (!this.pageStates.get(entry.getKey()).isDone()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public final int getRegionOffset(int color, int cell) {
        // For example, with offsets [0, 3], colour 1 cell 2 maps to region index 5.
        return this.colorOffsets[color] + cell;
    }

    @Override
    public final int hitTestColor(int x, int y, int colorIndex, float scale) {
        ArtCoreData data = this.artPack;
        int radius = (int) ((float) this.cacheSize / scale);
        short[] log = this.paintLog;
        short logSize = this.paintLogSize;
        ArtCoreData.lock();
        int result = ArtCoreData.hitTestArtPackColor(data.handle, colorIndex, x, y, radius, log, logSize);

        ArtCoreData.unlock();
        return result;
    }

    @Override
    public final long getFreeCellBounds(int color) {
        Set<Short> paintedCells = new HashSet<>();

        int cell = 0;
        for (int i = 0; i < this.paintLogSize; ++i) {
            short entry = this.paintLog[i];
            if (color == (entry >> 8 & 255)) {
                paintedCells.add((short) (entry & 255));
            }
        }

        int cellCount = this.colorCounts[color * 2 + 1];

        // Find the first cell of this color that has not been painted yet.
        while (true) {
            if (cell >= cellCount) {
                cell = -1;
                break;
            }
            if (!paintedCells.contains((short) cell)) {
                break;
            }
            cell = (short) (cell + 1);
        }

        if (cell == -1) {
            return 0L;
        } else {
            int[] regionData = this.artPack.getRegionData();
            int base = (this.colorOffsets[color] + cell) * 4;
            return ((long) regionData[base + 1] << 32) + (long) regionData[base + 2];
        }
    }

    @Override
    public final Bitmap getOutlineBitmap() {
        ArtCoreData data = this.artPack;
        ArtCoreData.lock();
        byte[] outline = ArtCoreData.getArtPackOutline(data.handle);
        ArtCoreData.unlock();
        return ArtCoreData.decodeBitmap(outline, -1, -1, Bitmap.Config.ARGB_8888);
    }

    @Override
    public final Bitmap getOutlineBitmapAt(Bitmap.Config config) {
        ArtCoreData data = this.artPack;
        ArtCoreData.prepare();
        ArtCoreData.prepare();
        ArtCoreData.lock();
        byte[] outline = ArtCoreData.getArtPackOutline(data.handle);
        ArtCoreData.unlock();
        return ArtCoreData.decodeBitmap(outline, 2048, 2048, config);
    }

    @Override
    public final void paintCell(int x, int y, int color) {
        if (!this.isOutOfBounds(x, y)) {
            PictureBounds tile = this.tiles[x][y];
            if (tile == null) {
                tile = null;
            }

            if (tile != null) {
                // A tile whose target and painted colour already match is being repainted; a
                // different colour reverts its progress for the target colour.
                if (tile.getWidth() == tile.getHeight()) {
                    if (tile.getWidth() != color) {
                        this.applyTilePaint(false, tile, tile.getWidth());
                    }
                } else if (tile.getWidth() == color) {
                    this.applyTilePaint(true, tile, color);
                    synchronized (this) {
                        Map<String, PictureBounds> tilesOfColor = this.tileIndex.get(color);
                        if (tilesOfColor != null) {
                            int tileX = tile.offsetX;
                            int tileY = tile.offsetY;
                            tilesOfColor.remove(String.valueOf(tileX) + "_" + String.valueOf(tileY));
                        }
                    }
                }

                // Records the painted colour in every case, including repaints with the same
                // colour.
                tile.height = color;
            }
        }
    }

    @Override
    public final void addCallback(WeakListenerList.Listener callback) {
        this.callbacks.addListener(callback);
    }

    @Override
    public final void addListener(PaintModel.PaintListener paintListener) {
        if (paintListener != null) {
            Iterator<WeakReference<PaintModel.PaintListener>> iterator = this.listeners.iterator();

            while (iterator.hasNext()) {
                WeakReference<PaintModel.PaintListener> reference = iterator.next();
                if (reference != null) {
                    PaintModel.PaintListener existing = reference.get();
                    if (existing != null) {
                        if (existing == paintListener) {
                            return;
                        }
                        continue;
                    }
                }

                iterator.remove();
            }

            WeakReference<PaintModel.PaintListener> newReference = new WeakReference<>(paintListener);
            this.listeners.add(newReference);
        }
    }

    @Override
    public final void loadArtPack(final String path) {
        if (!this.loading) {
            ThreadUtils.runOn(this.workerThread.getLooper(), new Runnable() {
                @Override
                public final void run() {
                    PictureImpl self = PictureImpl.this;
                    self.artPack = new ArtCoreData(path);
                    if (!self.artPack.isOpen()) {
                        self.onLoadFinished(false);
                    } else {
                        self.colorRegions = PictureFileManager.getInstance().loadPaints(self.picture);
                        ArtCoreData data = self.artPack;
                        ArtCoreData.lock();
                        int[] colors = ArtCoreData.getArtPackColors(data.handle);
                        ArtCoreData.unlock();
                        self.colorCounts = colors;
                        self.paintLog = new short[2048];
                        self.paintLogSize = PictureFileManager.getInstance().loadSequence(self.picture.getId(), self.paintLog);
                        int[] counts = self.colorCounts;
                        int[] offsets = new int[counts.length / 2];
                        int offset = 0;

                        // Each color's cells start right after the previous color's cells.
                        for (int color = 0; color < counts.length / 2; ++color) {
                            offsets[color] = offset;
                            offset += counts[color * 2 + 1];
                        }

                        self.colorOffsets = offsets;

                        // With no saved paint slots, it builds one slot per colour pair from its
                        // id and count and persists them on the file manager's thread.
                        if (self.colorRegions == null || self.colorRegions.size() == 0) {
                            self.colorRegions = new ArrayList<>();

                            for (int i = 0; i < self.colorCounts.length - 1; i += 2) {
                                PaintSlot slot = PaintSlot.create(i / 2, self.colorCounts[i]
                                        , (short) self.colorCounts[i + 1]);
                                self.colorRegions.add(slot);
                            }

                            PictureFileManager manager = PictureFileManager.getInstance();
                            String pictureId = self.getPictureId();
                            List<PaintSlot> regions = self.colorRegions;
                            ThreadUtils.runOn(PictureFileManager.thread.getLooper(), new PaintSequenceSaveTask(manager, pictureId, regions));
                        }

                        self.totalCells = PictureImpl.sumColorCounts(self.colorCounts);
                        // Width and height are fixed at 2048, so isOutOfBounds accepts 0–2047 on
                        // each axis.
                        self.height = 2048;
                        self.width = 2048;
                        self.onLoadFinished(true);
                    }
                }
            });
        }
    }

    /**
     * Sets loading right away so further loadArtPack calls are ignored. The loaded flag and
     * callback delivery happen on the main thread, and are skipped once the model is released.
     */
    final void onLoadFinished(final boolean success) {
        this.loading = true;
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                PictureImpl.this.loaded = success;
                if (!PictureImpl.this.released) {
                    PictureImpl.this.callbacks.notifyListeners();
                }
            }
        });
    }

    @Override
    public final boolean setColorMasks(byte[] masks) {
        ArtCoreData data = this.artPack;
        ArtCoreData.lock();
        boolean result = ArtCoreData.getArtPackColorMasks(data.handle, masks);
        ArtCoreData.unlock();
        return result;
    }

    @Override
    public final Bitmap getTextureBitmap() {
        ArtCoreData data = this.artPack;
        ArtCoreData.lock();
        byte[] texture = ArtCoreData.getArtPackTexture(data.handle);
        ArtCoreData.unlock();
        return ArtCoreData.decodeBitmap(texture, -1, -1, Bitmap.Config.ARGB_8888);
    }

    @Override
    public final Bitmap getTextureBitmapAt(Bitmap.Config config) {
        ArtCoreData data = this.artPack;
        ArtCoreData.prepare();
        ArtCoreData.prepare();
        ArtCoreData.lock();
        byte[] texture = ArtCoreData.getArtPackTexture(data.handle);
        ArtCoreData.unlock();
        return ArtCoreData.decodeBitmap(texture, 2048, 2048, config);
    }

    @Override
    public final PictureBounds getFirstTileOfColor(int color) {
        synchronized (this) {
            Map<String, PictureBounds> tilesOfColor = this.tileIndex.get(color);
            if (tilesOfColor != null) {
                Iterator<Map.Entry<String, PictureBounds>> iterator = tilesOfColor.entrySet().iterator();
                if (iterator.hasNext()) {
                    return iterator.next().getValue();
                }
            }
            return null;
        }
    }

    @Override
    public final void appendPaintLog(int color, int cell) {
        // Entries hold the color index in the high byte and the cell index in the low byte.
        short entry = (short) (cell | color << 8);
        this.paintLog[this.paintLogSize++] = entry;
        List<PaintSlot> changedRegions = new ArrayList<>();
        changedRegions.add(this.colorRegions.get(color));
        PictureFileManager manager = PictureFileManager.getInstance();
        String pictureId = this.picture.getId();
        // The log entry and that colour's slot are saved on the file manager's thread, so the
        // caller's thread does not wait on storage.
        ThreadUtils.runOn(PictureFileManager.thread.getLooper(), new SaveAllTask(manager, pictureId, entry, changedRegions));
        // The picture counts as finished once the number of logged entries equals the total cell
        // count from sumColorCounts.
        if (this.paintLogSize == this.totalCells) {
            this.picture.setState(PictureItem.PaintStatus.FINISHED);
        } else {
            this.picture.setState(PictureItem.PaintStatus.PAINTING);
        }

        this.picture.setFree(true);
        this.dirty = true;
    }

    @Override
    public final void removeCallback(WeakListenerList.Listener callback) {
        --this.pendingCount;
        this.callbacks.removeListener(callback);
        if (this.pendingCount <= 0) {
            this.released = true;
            this.callbacks.listeners.clear();
            if (this.artPack != null) {
                ArtCoreData data = this.artPack;
                ArtCoreData.lock();
                // Closes the native handle only when it is positive or at most -100.
                if (0L < data.handle || data.handle <= -100L) {
                    ArtCoreData.closeArtPack(data.handle);
                }
                ArtCoreData.unlock();
            }

            this.listener.onReleased();
            if (this.releaseHandler != null) {
                // Posted to the worker looper, so the teardown runs after tasks already queued
                // there, such as a pending load.
                this.releaseHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        PictureImpl self = PictureImpl.this;
                        if (self.workerHandler != null) {
                            self.workerHandler.cancelAll();
                            self.workerHandler = null;
                        }

                        if (self.mainHandler != null) {
                            self.mainHandler.removeCallbacksAndMessages(null);
                            self.mainHandler = null;
                        }

                        if (self.releaseHandler != null) {
                            self.releaseHandler.cancelAll();
                            self.releaseHandler = null;
                        }

                        if (self.cleanupHandler != null) {
                            self.cleanupHandler.cancelAll();
                            self.cleanupHandler = null;
                        }

                        if (self.workerThread != null) {
                            // quitSafely lets messages that are already due finish before the
                            // looper stops.
                            self.workerThread.quitSafely();
                            self.workerThread = null;
                        }

                        PictureImpl.clearList(self.undoStack);
                        PictureImpl.clearList(self.pageList);
                        PictureImpl.clearList(self.idList);
                        self.undoStack = null;
                        self.pageList = null;
                        self.idList = null;
                    }
                });
            }
        }

    }

    @Override
    public final void removeListener(PaintModel.PaintListener paintListener) {
        boolean found = false;
        Iterator<WeakReference<PaintModel.PaintListener>> iterator = this.listeners.iterator();

        while (true) {
            while (iterator.hasNext()) {
                WeakReference<PaintModel.PaintListener> reference = iterator.next();
                if (reference != null) {
                    PaintModel.PaintListener existing = reference.get();
                    if (existing != null) {
                        if (paintListener != existing) {
                            continue;
                        }

                        found = true;
                    }
                }

                if (found) {
                    iterator.remove();
                    return;
                }

                iterator.remove();
            }

            return;
        }
    }

    @Override
    public final boolean saveColorMasks(byte[] masks) {
        // Renders masks with the current log, so painted cells appear; loadColorMasks renders with
        // an empty log instead.
        return this.artPack.renderColorMasks(this.paintLog, this.paintLogSize, masks);
    }

    @Override
    public final int getTileColor(int x, int y) {
        // Out-of-range points and empty tiles both give 0.
        if (this.isOutOfBounds(x, y)) {
            return 0;
        } else {
            PictureBounds tile = this.tiles[x][y];
            return tile == null ? 0 : tile.getWidth();
        }
    }

    @Override
    public final boolean loadColorMasks(byte[] masks) {
        return this.artPack.renderColorMasks(new short[0], 0, masks);
    }

    @Override
    public final int[] getUnpaintedPixels() {
        int[] regionData = this.artPack.getRegionData();
        int[] offsets = this.colorOffsets;
        short[] log = this.paintLog;
        short logSize = this.paintLogSize;

        for (int i = 0; i < logSize; ++i) {
            short color = (short) (log[i] >> 8 & 255);
            short cell = (short) (log[i] & 255);
            regionData[(offsets[color] + cell) * 4 + 3] = 0;
        }

        return regionData;
    }

    @Override
    public final int getTileState(int x, int y) {
        if (this.isOutOfBounds(x, y)) {
            return 0;
        } else {
            PictureBounds tile = this.tiles[x][y];
            return tile == null ? 0 : tile.height;
        }
    }

    @Override
    public final PixelBuffer getMeta() {
        // Created lazily from the picture id and cached for later calls and for persistMeta.
        if (this.metadata == null) {
            this.metadata = new PixelBuffer(this.getPictureId());
        }

        return this.metadata;
    }

    @Override
    public final List<PaintSlot> getColorRegions() {
        return this.colorRegions;
    }

    @Override
    public final List<Integer> getColorIds() {
        List<Integer> colorIds = new ArrayList<>();
        int[] counts = this.colorCounts;

        for (int color = 0; color < counts.length / 2; ++color) {
            colorIds.add(counts[color * 2]);
        }

        return colorIds;
    }

    @Override
    public final short[] getPaintLog() {
        return this.paintLog;
    }

    @Override
    public final short getPaintLogSize() {
        return this.paintLogSize;
    }

    @Override
    public final int getPictureArea() {
        int[] regionData = this.artPack.getRegionData();
        int area = 0;
        // Sums int 3 of every four-int region record, the same slot getUnpaintedPixels zeroes for
        // painted cells.
        for (int i = 3; i < regionData.length; i += 4) {
            area += regionData[i];
        }
        return area;
    }

    @Override
    public final int getCompletedArea() {
        int[] regionData = this.getUnpaintedPixels();
        int area = 0;
        for (int i = 3; i < regionData.length; i += 4) {
            area += regionData[i];
        }
        return this.getPictureArea() - area;
    }

    @Override
    public final boolean isLoaded() {
        return this.loaded;
    }

    @Override
    public final String getPictureId() {
        return this.picture.getId();
    }

    @Override
    public final void persistMeta() {
        // Saves only after a successful load, passing whatever getMeta has cached.
        if (this.loaded) {
            PixelBuffer buffer = this.metadata;
            PictureFileManager.getInstance().savePicture(buffer);
        }
    }

    @Override
    public final int getHeight() {
        return this.height;
    }

    @Override
    public final int getWidth() {
        return this.width;
    }

    @Override
    public final int getOffsetX() {
        return this.offsetX;
    }

    @Override
    public final int getOffsetY() {
        return this.offsetY;
    }

    @Override
    public final void retain() {
        ++this.pendingCount;
    }

    @Override
    public final void deleteAllCaches() {
        PictureInfo info = this.picture;
        String bundlePath = PictureFiles.getPictureDir(info.getId()) + info.getId() + "";
        FileUtils.deleteRecursively(new File(!PictureFiles.fileExists(bundlePath)
                ? "file:///android_asset/resource/Pictures/" + info.getId() + "/" + info.getId() + "" : bundlePath));
        PictureInfo sameInfo = this.picture;
        String basePath = PictureFiles.getPictureDir(sameInfo.getId()) + sameInfo.getId();
        FileUtils.deleteRecursively(new File(!PictureFiles.fileExists(basePath)
                ? "file:///android_asset/resource/Pictures/" + sameInfo.getId() + "/" + sameInfo.getId() : basePath));
        FileUtils.deleteRecursively(new File(PictureFiles.getPictureResourcePath(this.picture)));
        FileUtils.deleteRecursively(new File(PictureFiles.getDrawingPath(this.picture.getId())));
        this.picture.start();
    }

    @Override
    public final void resetPicture() {
        FileUtils.deleteRecursively(new File(PictureFiles.getDrawingPath(this.picture.getId())));
        this.picture.setState(PictureItem.PaintStatus.NOT_START);
        this.picture.setFree(false);
    }
}
