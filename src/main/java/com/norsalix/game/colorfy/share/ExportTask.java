/*
 * Background job that reads a picture file and redraws it onto a white canvas scaled to 1024
 * pixels wide. It writes the result as a PNG under the image directory and tells the listener on
 * the main thread whether it worked. After a success it also asks the media scanner to index the
 * new file.
 */
package com.norsalix.game.colorfy.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import com.talsaria.util.FileUtils;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.util.ScreenUtils;

import java.io.File;
import java.io.FileOutputStream;

public final class ExportTask implements Runnable {
    /**
     * Package-visible and nullable; when null, no result is delivered.
     */
    ShareResultListener callback;
    private PictureInfo source;

    public ExportTask(PictureInfo source, ShareResultListener callback) {
        this.source = source;
        this.callback = callback;
    }

    private void notifyResult(final boolean success) {
        if (callback != null) {
            // Posting to the main looper lets the listener touch UI although run() executes on a
            // worker thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public final void run() {
                    ShareResultListener listener = callback;
                    int mode = PictureFileHelper.ExportMode.MODE_FIRST;
                    listener.onExportFinished(success);
                }
            });
        }
    }

    public final void run() {
        ScreenUtils.prepareStorage();
        Bitmap bitmap;
        Bitmap canvasBitmap;
        Canvas canvas;
        Paint paint;
        Matrix matrix;
        File greyImageFile = new File(source.getUrl());
        // A missing source file skips straight to a failure report.
        if (greyImageFile.exists()) {
            try {
                bitmap = BitmapFactory.decodeFile(greyImageFile.getAbsolutePath());
                // Scale the picture to 1024 px wide on a white background
                final float maxLength = 1024;
                // For example, a 512 by 768 picture gives scale 2.0 and a 1024 by 1536 canvas, and
                // the canvas scale makes the identity matrix draw the bitmap to fill it. If
                // decoding returns null, this line throws and the catch leads to a failure report.
                float scale = maxLength / bitmap.getWidth();
                canvasBitmap = Bitmap.createBitmap((int) (scale * bitmap.getWidth()), (int) (scale * bitmap.getHeight()), Bitmap.Config.ARGB_8888);
                paint = new Paint();
                matrix = new Matrix();
                canvas = new Canvas(canvasBitmap);
                canvas.scale(scale, scale);
                // White is painted before the bitmap so transparent source pixels come out white
                // in the PNG.
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(bitmap, matrix, paint);
                File image = FileUtils.ensureFile(PictureFileHelper.getImagePath(source.getId()));
                FileOutputStream fileOutputStream = new FileOutputStream(image);
                canvasBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();

                // Success is posted before the media scan is requested.
                notifyResult(true);
                PictureFileHelper.scanMedia(image);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        notifyResult(false);
    }

}
