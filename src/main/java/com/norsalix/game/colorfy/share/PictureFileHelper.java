/*
 * Builds export file paths under a folder on external storage, starts export jobs on their own
 * threads, and announces finished files to the media scanner.
 */
package com.norsalix.game.colorfy.share;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.util.ScreenUtils;

import java.io.File;

public final class PictureFileHelper {
    /**
     * Computed once when the class loads, from the external storage directory at that moment.
     */
    public static final String ROOT_DIR = Environment.getExternalStorageDirectory() + "/PixelColoring/";

    public static final String VIDEO_DIR = ROOT_DIR + "video/";
    public static final String IMAGE_DIR = ROOT_DIR + "image/";

    public static String getImagePath(String id) {
        ScreenUtils.prepareStorage();
        // For example, id "42" yields IMAGE_DIR followed by "42.png"; storage preparation runs
        // first on every call.
        return IMAGE_DIR + id + ".png";
    }

    public static void exportImage(final PictureInfo shareInfo, final ShareResultListener callback) {
        // A null picture starts nothing, so the callback is never invoked.
        if (shareInfo != null) {
            final ExportTask shareTask = new ExportTask(shareInfo, callback);
            new Thread(shareTask).start();
        }
    }

    // Makes the exported file visible to the media scanner and gallery apps
    public static void scanMedia(File file) {
        Intent scanEventIntent;
        // From KitKat on, a scan request for the single file is broadcast; older versions get a
        // media-mounted broadcast covering the whole external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            scanEventIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanEventIntent.setData(Uri.fromFile(file));
        } else {
            scanEventIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
        }
        com.tormerio.app.framework.AppContext.getContext().sendBroadcast(scanEventIntent);
        // A direct scan is also requested for the same path, with a listener that ignores
        // completion.
        MediaScannerConnection.scanFile(
                com.tormerio.app.framework.AppContext.getContext(), new String[]{file.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                }
        );
    }

    /**
     * Integer mode constants; ExportTask reads MODE_FIRST.
     */
    public static final class ExportMode {
        public static final int MODE_FIRST  = 1;
        public static final int MODE_SECOND = 2;
        private static final int[] MODES = { MODE_FIRST, MODE_SECOND };
    }

}
