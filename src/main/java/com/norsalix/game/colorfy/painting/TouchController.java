/*
 * Turns touches on the picture into painting and camera moves. Single taps go through the pen in
 * hand, which can call paintAt or paint; scrolls pan and pinches zoom. The paint model fills two
 * 2048 x 2048 byte masks here, one with each pixel's colour and one with its cell, so the cell
 * under a point is read from memory. A per-cell painted table stops a tap from painting a cell
 * twice. paint updates the model's log, the palette slot's count and the renderer together. The
 * renderer is built on the GL thread in prepare and only then published for the touch side to use.
 */
package com.norsalix.game.colorfy.painting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.opengl.GLES20;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.selnorex.gl.buffer.BufferUtil;
import com.selnorex.gl.texture.Texture;
import com.talsaria.util.ObservableValue;
import com.norsalix.game.colorfy.model.ArtCoreData;
import com.norsalix.game.colorfy.model.paint.PaintModel;
import com.norsalix.game.colorfy.model.picture.PaintSlot;
import com.norsalix.game.colorfy.painting.pen.Pen;
import com.norsalix.game.colorfy.painting.pen.PaintingRegion;
import com.norsalix.game.colorfy.painting.point.ColorPoint;
import com.norsalix.game.colorfy.painting.render.Renderer;
import com.norsalix.game.colorfy.painting.view.ColoringView;
import com.norsalix.game.colorfy.stats.RoundLog;

/**
 * The colouring painter: taps go to the pen in hand, drags pan and pinches zoom. Painting a cell
 * records it in the paint model, counts it on its palette slot and queues it for the renderer.
 * Which cell lies under a point comes from the colour and cell masks, not from drawn frames.
 */
public final class TouchController extends BasePainter implements ObservableValue.ValueListener<Pen> {
    private static final int SIZE = ArtCoreData.SIZE;
    /**
     * The mask value for outline and background; in the cell mask it also marks cells already
     * painted.
     */
    private static final int NONE = 255;

    public final PaintModel model;
    /** The colour pen last taken; the hint works on its colour. */
    public PaintingRegion colorPen;
    private Pen pen;
    /**
     * Per picture pixel, colourMasks holds the 0-based colour index and cellMasks the cell's
     * number within that colour; either can be NONE.
     */
    private final byte[] colorMasks = new byte[SIZE * SIZE];
    private final byte[] cellMasks = new byte[SIZE * SIZE];
    /**
     * One flag per cell across all colours, placed at model.getRegionOffset(color, cell), so
     * colour and cell together pick one slot.
     */
    private final boolean[] painted;
    /**
     * Written in prepare and read from touch handling; readers copy it to a local once so the null
     * check and the use see the same renderer.
     */
    private volatile Renderer renderer;
    /**
     * Kept from showColor even while no renderer exists, so prepare can hand the last highlight to
     * a renderer made later; -1 until then.
     */
    private float highlight = -1.0f;
    /**
     * onTouchEvent drops every event until setReady(true).
     */
    private boolean ready;
    private final GestureDetector tapDetector;
    private final ScaleGestureDetector zoomDetector;

    public TouchController(ColoringView view, Context context, PaintModel model) {
        super(view, context);
        this.model = model;
        // The picture's base size comes from the model; zoom stays between 1 and 8 times.
        this.baseWidth = model.getWidth();
        this.baseHeight = model.getHeight();
        this.minZoomFactor = 1.0f;
        this.maxZoom = 8.0f;
        // Both masks are filled before the painted table is rebuilt, and paintAt reads them on
        // every tap.
        model.setColorMasks(colorMasks);
        model.loadColorMasks(cellMasks);
        // The total of all slot counts is the number of cells, which sizes the painted table.
        int cells = 0;
        for (PaintSlot slot : model.getColorRegions()) {
            cells += slot.count;
        }
        painted = new boolean[cells];
        // Replays the saved paint log so cells painted in an earlier session stay blocked; each
        // entry packs the colour in the high byte and the cell in the low byte, so 0x0305 is
        // colour 3, cell 5.
        short[] log = model.getPaintLog();
        for (int i = 0; i < model.getPaintLogSize(); i++) {
            painted[model.getRegionOffset(log[i] >> 8 & 0xFF, log[i] & 0xFF)] = true;
        }
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return tap(e.getX(), e.getY());
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                RoundLog.incrementDrag();
                return pan(distanceX, distanceY);
            }
        });
        zoomDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                RoundLog.incrementZoom();
                return zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            }
        });
    }

    public float getZoom() {
        return zoom;
    }

    @Override
    public void onValue(Pen value) {
        takePen(value);
    }

    public void takePen(Pen value) {
        this.pen = value;
        setCursor(value);
        value.onTaken(this);
    }

    /**
     * A tap at a point of the screen; returns whether it painted.
     */
    public boolean tap(float screenX, float screenY) {
        // With no pen, or a cell size of zero or less, there is no usable screen-to-picture scale,
        // so the tap paints nothing.
        if (pen == null || pen.cellSize <= 0) {
            return false;
        }
        // Screen to picture space: subtract the pen's offset, divide by its cell size, truncate;
        // with offsetX 40 and cellSize 0.5, screenX 240 gives x 400.
        int x = (int) ((screenX - pen.offsetX) / pen.cellSize);
        int y = (int) ((screenY - pen.offsetY) / pen.cellSize);
        return pen.onTap(this, x, y);
    }

    /**
     * Paints the unpainted cell under a picture point, whatever its colour.
     */
    public boolean paintAt(int x, int y) {
        // Points outside 2048 x 2048 would index past the masks.
        if (x < 0 || y < 0 || x >= SIZE || y >= SIZE) {
            return false;
        }
        int color = colorMasks[y * SIZE + x] & 0xFF;
        int cell = cellMasks[y * SIZE + x] & 0xFF;
        // NONE in either mask means outline or background, and the painted flag keeps a second tap
        // on a cell from logging it again.
        if (color == NONE || cell == NONE || painted[model.getRegionOffset(color, cell)]) {
            return false;
        }
        paint(color, cell);
        return true;
    }

    public void paint(int color, int cell) {
        // paint does not check the painted flag itself; paintAt checks it first, and a direct
        // caller that does not would log the cell twice and raise the slot's delta twice.
        painted[model.getRegionOffset(color, cell)] = true;
        PaintSlot slot = model.getColorRegions().get(color);
        // delta counts the cells painted in this slot's colour.
        slot.setDelta((short) (slot.delta + 1));
        model.appendPaintLog(color, cell);
        RoundLog.addPaintCount(1);
        PaintingRegion.pieceDirty = true;
        Renderer current = renderer;
        if (current != null) {
            current.resize(color, cell);
        }
        // Only a colour pen holding this colour's slot gets a progress refresh.
        if (colorPen != null && colorPen.slot == slot) {
            colorPen.progress.notifyChanged();
        }
        // The model's array is read as four ints per cell, in the same order as the region
        // offsets; entries 1 and 2 are the picture x and y where the burst is drawn.
        int[] regions = model.getUnpaintedPixels();
        int base = model.getRegionOffset(color, cell) * 4;
        addOverlay(new ColorPoint(new Point(regions[base + 1], regions[base + 2]), slot.color), EffectType.BURST);
    }

    /**
     * Shades the unpainted cells of a colour.
     */
    public void showColor(int colorIndex) {
        // Stored before the GL work is queued; the runnable reads the field when it runs, so it
        // applies the latest value.
        highlight = colorIndex;
        final Renderer current = renderer;
        if (current != null) {
            // Renderer fields are changed only from the GL thread's queue.
            queueOnGlThread(new Runnable() {
                @Override
                public void run() {
                    current.outlineRenderer.intensity = highlight;
                    current.outlineRenderer.dirty = true;
                }
            });
            requestRender();
        }
    }

    @Override
    public void prepare() {
        // Runs on the GL thread, since it creates textures.
        Renderer current = new Renderer(1024);
        Bitmap backBitmap = model.getOutlineBitmapAt(Bitmap.Config.ARGB_8888);
        Texture backTexture = new Texture(backBitmap, (byte) 0);
        // Each bitmap is recycled as soon as its texture is made.
        backBitmap.recycle();
        Bitmap frontBitmap = model.getTextureBitmapAt(Bitmap.Config.ARGB_8888);
        Texture frontTexture = new Texture(frontBitmap, (byte) 0);
        frontBitmap.recycle();
        // The colour texture wraps the colour mask itself; the piece texture below is built from a
        // separate array that the model fills.
        Texture colorTexture = new Texture(GLES20.GL_NEAREST, GLES20.GL_ALPHA, SIZE, SIZE, GLES20.GL_ALPHA, BufferUtil.wrap(colorMasks));
        byte[] pieces = new byte[SIZE * SIZE];
        model.saveColorMasks(pieces);
        Texture pieceTexture = new Texture(GLES20.GL_NEAREST, GLES20.GL_ALPHA, SIZE, SIZE, GLES20.GL_ALPHA, BufferUtil.wrap(pieces));
        current.setTextures(backTexture, frontTexture, colorTexture, pieceTexture);
        current.scaleVertices(minZoomFactor);
        current.outlineRenderer.intensity = highlight;
        // Clearing first means a repeated prepare leaves only the new renderer drawing.
        clearElements();
        addElement(current);
        // Published last, so paint and showColor only see a renderer whose textures, scale and
        // highlight are already set.
        renderer = current;
        requestRender();
    }

    /**
     * After a frame that showed a newly painted cell, saves the picture's preview.
     */
    @Override
    public void onDrawn() {
        Renderer current = renderer;
        // The preview is written out only when readPixels reports that it updated the metadata.
        if (current != null && current.outlineRenderer.readPixels(model.getMeta())) {
            model.persistMeta();
        }
    }

    @Override
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (!ready) {
            return false;
        }
        // The zoom detector sees every event; the tap detector is skipped during a pinch so the
        // second finger is not read as a scroll or tap. Returning true keeps the rest of the
        // gesture coming.
        zoomDetector.onTouchEvent(motionEvent);
        if (!zoomDetector.isInProgress()) {
            tapDetector.onTouchEvent(motionEvent);
        }
        return true;
    }

    /**
     * Drops the gesture in progress.
     */
    public void resetTouch() {
        // A synthetic ACTION_CANCEL at time 0 and point (0, 0) makes both detectors drop their
        // state; it is recycled after use.
        MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        tapDetector.onTouchEvent(cancel);
        zoomDetector.onTouchEvent(cancel);
        cancel.recycle();
    }

    public void pause() {
        // The gesture is dropped before pausing so a resume does not continue half a gesture.
        resetTouch();
        onPause();
    }
}
