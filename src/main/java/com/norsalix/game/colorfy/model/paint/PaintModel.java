/*
 * Declares, with no implementation here, what a colouring session offers: loading an art pack with
 * its outline and texture bitmaps, reading, saving and loading colour masks, hit-testing a point
 * for a colour's cell, painting cells into a paint log, and reporting through listeners and weak
 * callbacks. Progress is exposed per colour through the PaintSlot list and colour ids, and in
 * total through picture and completed area.
 */
package com.norsalix.game.colorfy.model.paint;

import android.graphics.Bitmap;

import com.talsaria.util.WeakListenerList;
import com.norsalix.game.colorfy.model.picture.PaintSlot;
import com.norsalix.game.colorfy.model.picture.PictureBounds;
import com.norsalix.game.colorfy.model.picture.PixelBuffer;

import java.util.List;

/**
 * A colouring session of one picture: its art pack, palette and paint log.
 */
public interface PaintModel {

    int getRegionOffset(int color, int cell);

    int hitTestColor(int x, int y, int colorIndex, float scale);

    long getFreeCellBounds(int color);

    Bitmap getOutlineBitmap();

    Bitmap getOutlineBitmapAt(Bitmap.Config config);

    void paintCell(int x, int y, int color);

    void addCallback(WeakListenerList.Listener callback);

    void addListener(PaintListener paintListener);

    void loadArtPack(String path);

    boolean setColorMasks(byte[] masks);

    Bitmap getTextureBitmap();

    Bitmap getTextureBitmapAt(Bitmap.Config config);

    PictureBounds getFirstTileOfColor(int color);

    void appendPaintLog(int color, int cell);

    void removeCallback(WeakListenerList.Listener callback);

    void removeListener(PaintListener paintListener);

    boolean saveColorMasks(byte[] masks);

    int getTileColor(int x, int y);

    boolean loadColorMasks(byte[] masks);

    int[] getUnpaintedPixels();

    int getTileState(int x, int y);

    PixelBuffer getMeta();

    List<PaintSlot> getColorRegions();

    List<Integer> getColorIds();

    short[] getPaintLog();

    /**
     * Returned as a short, so this signature limits a log size to 32767.
     */
    short getPaintLogSize();

    int getPictureArea();

    int getCompletedArea();

    boolean isLoaded();

    String getPictureId();

    void persistMeta();

    int getHeight();

    int getWidth();

    int getOffsetX();

    int getOffsetY();

    void retain();

    void deleteAllCaches();

    void resetPicture();

    interface PaintListener {
        void onPageDone(int colorId, boolean done);
    }

    interface SessionCallback {
        void onReleased();
    }
}
