/*
 * Tests ArtCoreData against a bundled art pack that is copied from assets into the cache directory
 * before each test. They check that the pack reader's palette matches the pack's own colors.txt.
 * They also check that the region table, the colour mask and the cell mask agree cell by cell, and
 * that hit-testing and mask rendering leave out cells named in a paint log. An incomplete zip and
 * a missing file must both fail to open.
 */
package com.norsalix.game.colorfy.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class ArtCoreDataTest {
    /**
     * Side in pixels of the square masks, so each mask buffer holds SIZE*SIZE bytes, one per
     * pixel.
     */
    private static final int SIZE = 2048;
    private File pack;

    @Before
    public void copyBundledPack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        pack = new File(context.getCacheDir(), "Animal_1.png_0.pak");
        try (InputStream in = context.getAssets().open("resource/Pictures/Animal/p1/Animal_1.png_0.pak");
             OutputStream out = new FileOutputStream(pack)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * Reads colors.txt straight from the zip, independently of the reader under test. Returns null
     * when the entry is absent.
     */
    private String paletteOfPack() throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(pack))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.getName().equals("colors.txt")) {
                    return new String(org.apache.commons.io.IOUtils.toByteArray(zip), "UTF-8");
                }
            }
        }
        return null;
    }

    @Test
    public void packGivesPaletteCellsMasksAndRegionTable() throws Exception {
        ArtCoreData data = new ArtCoreData(pack.getPath());
        assertTrue(data.isOpen());
        // Holds pairs: the colour at each even index and its cell count at the next odd index.
        // That is why its length is twice the palette's line count.
        int[] colors = ArtCoreData.getArtPackColors(data.handle);
        String[] palette = paletteOfPack().trim().split("\n");
        assertEquals(palette.length * 2, colors.length);
        int cells = 0;
        for (int c = 0; c < palette.length; c++) {
            // Parsed as a long because eight hex digits can exceed int range, and the cast keeps
            // the bit pattern: "FF000000" gives 4278190080, which becomes -16777216.
            assertEquals((int) Long.parseLong(palette[c], 16), colors[c * 2]);
            assertTrue(colors[c * 2 + 1] >= 1);
            cells += colors[c * 2 + 1];
        }
        int[] regions = data.getRegionData();
        // The table has four ints per cell: colour, x, y and area. Cells are ordered by colour,
        // then by index within the colour, which is the order the loop below walks them in.
        assertEquals(cells * 4, regions.length);

        byte[] colorMask = new byte[SIZE * SIZE];
        byte[] cellMask = new byte[SIZE * SIZE];
        assertTrue(ArtCoreData.getArtPackColorMasks(data.handle, colorMask));
        assertTrue(data.renderColorMasks(new short[0], 0, cellMask));
        long area = 0;
        int region = 0;
        for (int c = 0; c < palette.length; c++) {
            for (int k = 0; k < colors[c * 2 + 1]; k++, region++) {
                // Masks are row-major. For example, a cell at x 10, y 3 is pixel 3*2048+10 = 6154.
                int p = regions[region * 4 + 2] * SIZE + regions[region * 4 + 1];
                assertEquals(c, colorMask[p]);
                // The cell mask holds the cell's index within its colour, read as unsigned.
                assertEquals(k, cellMask[p] & 0xFF);
                area += regions[region * 4 + 3];
            }
        }
        long covered = 0;
        for (byte b : cellMask) {
            if ((b & 0xFF) != 255) {
                covered++;
            }
        }
        // The areas sum to the number of pixels carrying a cell index (255 marks none). So the
        // cells do not overlap, and each area is a pixel count.
        assertEquals(covered, area);
        ArtCoreData.closeArtPack(data.handle);
    }

    @Test
    public void hitTestAndMaskLeaveOutPaintedCells() {
        ArtCoreData data = new ArtCoreData(pack.getPath());
        int[] regions = data.getRegionData();
        int x = regions[1];
        int y = regions[2];
        int color = regions[0];
        // The next colour, wrapping to 0 after the last one. With 5 colours, colour 4 gives 0.
        int other = (color + 1) % (ArtCoreData.getArtPackColors(data.handle).length / 2);
        // The result is the cell's index within the colour, 0 for its first cell, or -1 when that
        // colour has no open cell at the point.
        assertEquals(0, ArtCoreData.hitTestArtPackColor(data.handle, color, x, y, 0, new short[0], 0));
        assertEquals(-1, ArtCoreData.hitTestArtPackColor(data.handle, other, x, y, 0, new short[0], 0));

        // A log entry packs the colour in the high byte and the cell index in the low byte. For
        // example, colour 2, cell 0 is 512.
        short[] log = {(short) (color << 8)};
        assertEquals(-1, ArtCoreData.hitTestArtPackColor(data.handle, color, x, y, 0, log, 1));
        byte[] cellMask = new byte[SIZE * SIZE];
        data.renderColorMasks(log, 1, cellMask);
        assertEquals(255, cellMask[y * SIZE + x] & 0xFF);
        // The table's second cell is not in the log, so its pixel still carries an index.
        assertTrue((cellMask[regions[6] * SIZE + regions[5]] & 0xFF) != 255);
    }

    @Test
    public void incompletePackDoesNotOpen() throws Exception {
        // This zip has colors.txt but none of the pack's other entries.
        File broken = new File(pack.getParent(), "broken.pak");
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new FileOutputStream(broken))) {
            zip.putNextEntry(new ZipEntry("colors.txt"));
            zip.write("FF000000\n".getBytes("UTF-8"));
        }
        assertFalse(new ArtCoreData(broken.getPath()).isOpen());
        assertFalse(new ArtCoreData(new File(pack.getParent(), "missing.pak").getPath()).isOpen());
    }
}
