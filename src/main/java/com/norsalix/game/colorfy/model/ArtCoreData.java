package com.norsalix.game.colorfy.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads an art pack: a zip holding
 * <ul>
 * <li>{@code colors.txt}: one colour a line as hex AARRGGBB, in the order the user sees them;</li>
 * <li>{@code index.bin}: a square map of N x N bytes (N divides 2048), row by row, each byte the
 * 1-based number of the pixel's colour, 0 for outline and background;</li>
 * <li>{@code outline.png} and {@code texture.png}: the line art and the coloured picture.</li>
 * </ul>
 * A cell is a connected area (4 neighbours) of one colour; the cells of a colour are numbered in
 * scan order. All coordinates handed out are in the 2048 x 2048 space of the masks.
 * In both masks 255 means "no cell": outline, background, and in the cell mask also the cells
 * already painted.
 */
public final class ArtCoreData {
    public static final int SIZE = 2048;
    private static final int NONE = 255;
    private static final int MAX_COLORS = 127;
    private static final int MAX_CELLS_PER_COLOR = 256;
    private static final int MAX_CELLS = 2048;

    private static final ReentrantLock LOCK = new ReentrantLock();
    private static final Map<Long, ArtCoreData> OPEN = new HashMap<>();
    private static long nextHandle = 1;

    public long handle = -1;

    private byte[] outline;
    private byte[] texture;
    /** Pairs of colour (ARGB) and number of cells. */
    private int[] colors;
    private int mapSize;
    private int scale;
    /** Per map pixel: 1-based colour, 0 for none. */
    private byte[] colorMap;
    /** Per map pixel: cell index within its colour, -1 for none. */
    private short[] cellMap;
    /** Per cell, colour-major: colour index, anchor x, anchor y, area. */
    private int[] regions;
    private int[] colorOffsets;

    public ArtCoreData(String path) {
        try {
            read(path);
        } catch (IOException | RuntimeException e) {
            return;
        }
        synchronized (OPEN) {
            handle = nextHandle++;
            OPEN.put(handle, this);
        }
    }

    private void read(String path) throws IOException {
        String colorText = null;
        byte[] index = null;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(path))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                byte[] data = readAll(zip);
                switch (entry.getName()) {
                    case "colors.txt":
                        colorText = new String(data, "UTF-8");
                        break;
                    case "index.bin":
                        index = data;
                        break;
                    case "outline.png":
                        outline = data;
                        break;
                    case "texture.png":
                        texture = data;
                        break;
                    default:
                        break;
                }
            }
        }
        if (colorText == null || index == null || outline == null || texture == null) {
            throw new IOException("incomplete art pack " + path);
        }
        List<Integer> palette = new ArrayList<>();
        for (String line : colorText.split("\n")) {
            if (!line.trim().isEmpty()) {
                palette.add((int) Long.parseLong(line.trim(), 16));
            }
        }
        mapSize = (int) Math.round(Math.sqrt(index.length));
        if (palette.size() > MAX_COLORS || mapSize * mapSize != index.length || SIZE % mapSize != 0) {
            throw new IOException("bad art pack " + path);
        }
        scale = SIZE / mapSize;
        colorMap = index;
        findCells(palette);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Numbers the connected areas of each colour and builds the region table.
     */
    private void findCells(List<Integer> palette) throws IOException {
        int colorCount = palette.size();
        int pixels = mapSize * mapSize;
        cellMap = new short[pixels];
        Arrays.fill(cellMap, (short) -1);
        List<List<int[]>> cells = new ArrayList<>();
        for (int c = 0; c < colorCount; c++) {
            cells.add(new ArrayList<int[]>());
        }
        int[] stack = new int[pixels];
        int[] members = new int[pixels];
        int filled = 0;
        for (int start = 0; start < pixels; start++) {
            int color = colorMap[start] & 0xFF;
            if (color == 0 || cellMap[start] >= 0) {
                continue;
            }
            if (color > colorCount) {
                throw new IOException("colour " + color + " not in palette");
            }
            List<int[]> ofColor = cells.get(color - 1);
            short cell = (short) ofColor.size();
            long sumX = 0;
            long sumY = 0;
            int count = 0;
            int top = 0;
            int from = filled;
            stack[top++] = start;
            cellMap[start] = cell;
            while (top > 0) {
                int p = stack[--top];
                members[filled++] = p;
                int x = p % mapSize;
                int y = p / mapSize;
                sumX += x;
                sumY += y;
                count++;
                if (x > 0) top = visit(p - 1, color, cell, stack, top);
                if (x < mapSize - 1) top = visit(p + 1, color, cell, stack, top);
                if (y > 0) top = visit(p - mapSize, color, cell, stack, top);
                if (y < mapSize - 1) top = visit(p + mapSize, color, cell, stack, top);
            }
            int anchor = anchorOf(members, from, filled, (int) (sumX / count), (int) (sumY / count));
            ofColor.add(new int[]{anchor, count});
        }
        colors = new int[colorCount * 2];
        colorOffsets = new int[colorCount];
        int total = 0;
        for (int c = 0; c < colorCount; c++) {
            int n = cells.get(c).size();
            if (n > MAX_CELLS_PER_COLOR) {
                throw new IOException("too many cells of colour " + c);
            }
            colors[c * 2] = palette.get(c);
            colors[c * 2 + 1] = n;
            colorOffsets[c] = total;
            total += n;
        }
        if (total > MAX_CELLS) {
            throw new IOException("too many cells");
        }
        regions = new int[total * 4];
        for (int c = 0; c < colorCount; c++) {
            for (int k = 0; k < cells.get(c).size(); k++) {
                int[] cell = cells.get(c).get(k);
                int anchor = cell[0];
                int base = (colorOffsets[c] + k) * 4;
                regions[base] = c;
                regions[base + 1] = (anchor % mapSize) * scale + scale / 2;
                regions[base + 2] = (anchor / mapSize) * scale + scale / 2;
                regions[base + 3] = cell[1] * scale * scale;
            }
        }
    }

    private int visit(int p, int color, short cell, int[] stack, int top) {
        if (cellMap[p] < 0 && (colorMap[p] & 0xFF) == color) {
            cellMap[p] = cell;
            stack[top++] = p;
        }
        return top;
    }

    /**
     * The cell's pixel nearest to its centre of mass, so the anchor lies inside the cell even when
     * the cell is not convex.
     */
    private int anchorOf(int[] members, int from, int to, int centerX, int centerY) {
        int best = members[from];
        long bestDistance = Long.MAX_VALUE;
        for (int i = from; i < to; i++) {
            long dx = members[i] % mapSize - centerX;
            long dy = members[i] / mapSize - centerY;
            long distance = dx * dx + dy * dy;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = members[i];
            }
        }
        return best;
    }

    private static ArtCoreData get(long handle) {
        synchronized (OPEN) {
            return OPEN.get(handle);
        }
    }

    public boolean isOpen() {
        return handle > 0;
    }

    public static void lock() {
        LOCK.lock();
    }

    public static void unlock() {
        LOCK.unlock();
    }

    /**
     * The original readers needed their native library loaded before decoding; this reader is
     * plain Java and has nothing to prepare.
     */
    public static void prepare() {
    }

    public static void closeArtPack(long handle) {
        synchronized (OPEN) {
            OPEN.remove(handle);
        }
    }

    public static byte[] getArtPackOutline(long handle) {
        return get(handle).outline;
    }

    public static byte[] getArtPackTexture(long handle) {
        return get(handle).texture;
    }

    public static int[] getArtPackColors(long handle) {
        return get(handle).colors.clone();
    }

    /**
     * Fills a 2048 x 2048 mask with each pixel's colour index.
     */
    public static boolean getArtPackColorMasks(long handle, byte[] masks) {
        ArtCoreData data = get(handle);
        if (data == null || masks.length < SIZE * SIZE) {
            return false;
        }
        for (int y = 0; y < SIZE; y++) {
            int row = (y / data.scale) * data.mapSize;
            for (int x = 0; x < SIZE; x++) {
                int color = data.colorMap[row + x / data.scale] & 0xFF;
                masks[y * SIZE + x] = (byte) (color == 0 ? NONE : color - 1);
            }
        }
        return true;
    }

    /**
     * Fills a 2048 x 2048 mask with each pixel's cell index, leaving out the cells in the log.
     */
    public boolean renderColorMasks(short[] log, int logSize, byte[] masks) {
        if (masks.length < SIZE * SIZE) {
            return false;
        }
        boolean[] painted = paintedCells(log, logSize);
        for (int y = 0; y < SIZE; y++) {
            int row = (y / scale) * mapSize;
            for (int x = 0; x < SIZE; x++) {
                int p = row + x / scale;
                int cell = cellMap[p];
                boolean free = cell >= 0 && !painted[colorOffsets[(colorMap[p] & 0xFF) - 1] + cell];
                masks[y * SIZE + x] = (byte) (free ? cell : NONE);
            }
        }
        return true;
    }

    private boolean[] paintedCells(short[] log, int logSize) {
        boolean[] painted = new boolean[regions.length / 4];
        for (int i = 0; i < logSize; i++) {
            int color = log[i] >> 8 & 0xFF;
            int cell = log[i] & 0xFF;
            if (color < colorOffsets.length && cell < colors[color * 2 + 1]) {
                painted[colorOffsets[color] + cell] = true;
            }
        }
        return painted;
    }

    public int[] getRegionData() {
        return regions.clone();
    }

    /**
     * The unpainted cell of the colour nearest to (x, y) within the radius, all in 2048 space, or
     * -1 when there is none.
     */
    public static int hitTestArtPackColor(long handle, int colorIndex, int x, int y, int radius, short[] log, int logSize) {
        ArtCoreData data = get(handle);
        if (data == null || colorIndex < 0 || colorIndex >= data.colorOffsets.length) {
            return -1;
        }
        boolean[] painted = data.paintedCells(log, logSize);
        int size = data.mapSize;
        int cx = Math.floorDiv(x, data.scale);
        int cy = Math.floorDiv(y, data.scale);
        int r = Math.max(0, radius / data.scale);
        int best = -1;
        long bestDistance = Long.MAX_VALUE;
        for (int py = Math.max(0, cy - r); py <= Math.min(size - 1, cy + r); py++) {
            for (int px = Math.max(0, cx - r); px <= Math.min(size - 1, cx + r); px++) {
                int p = py * size + px;
                int cell = data.cellMap[p];
                if (cell < 0 || (data.colorMap[p] & 0xFF) != colorIndex + 1
                        || painted[data.colorOffsets[colorIndex] + cell]) {
                    continue;
                }
                long distance = (long) (px - cx) * (px - cx) + (long) (py - cy) * (py - cy);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = cell;
                }
            }
        }
        return best;
    }

    /**
     * Decodes image bytes; a positive size scales the picture to it.
     */
    public static Bitmap decodeBitmap(byte[] bytes, int width, int height, Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null || width <= 0 || height <= 0
                || (bitmap.getWidth() == width && bitmap.getHeight() == height)) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, false);
        bitmap.recycle();
        return scaled;
    }
}
