/*
 * Loads bitmaps from local files, downloading them first when needed, then scales them to the
 * screen, caches them in BitmapCache and reports through BitmapCallback. request resolves a local
 * path, either the one given or one derived from the URL. If the file exists it decodes at once;
 * otherwise it posts a FileDownloadTask to the worker handler and decodes when the task's listener
 * fires. loadInto decodes in a runnable on the worker handler and posts the result to a Handler
 * created on the calling thread, so callers need a Looper. The cancelled flag is checked before
 * decoding and again before each delivery, and the pending download list is touched only inside
 * runnables posted to the worker handler.
 */
package net.vallara.ads.common.bitmap;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.crashlytics.android.core.CrashlyticsCore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import net.vallara.ads.common.task.TaskDispatcher;
import net.vallara.ads.common.download.FileDownloadTask;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.common.util.ThreadHub;

public final class BitmapLoader {
    /**
     * Each new loader copies this reference into its options, so while it is non-null, setConfig
     * and decoding change this one shared object.
     */
    public static BitmapFactory.Options defaultOptions;
    /**
     * Download tasks started by request, kept so that cancelAll can cancel them.
     */
    private final ArrayList<FileDownloadTask> pendingRequests = new ArrayList<>();
    /**
     * Only cancelAll sets this, and nothing here clears it; after that, loadInto returns false and
     * queued deliveries are dropped.
     */
    public boolean cancelled;
    /**
     * Optional; when it is null, request starts each download task directly.
     */
    public TaskDispatcher downloadQueue;

    /**
     * Used both to decode and to build the BitmapCache key; decodeAsset overwrites its
     * inSampleSize on every decode.
     */
    public BitmapFactory.Options options = defaultOptions;
    private int screenHeight;
    private boolean sampleEnabled = true;
    private int screenWidth;
    private Context context;

    /**
     * The flag takes effect at once, but cancelling the tasks is posted to the worker handler. It
     * therefore runs after any task-adding runnable already queued there, and tasks from runnables
     * posted later are not cancelled.
     */
    public final void cancelAll() {
        this.cancelled = true;
        ThreadHub.ThreadHubHolder.getInstance().workerHandler.post(new Runnable() {
            @Override
            public final void run() {
                for (FileDownloadTask request : BitmapLoader.this.pendingRequests) {
                    request.cancel();
                }
                BitmapLoader.this.pendingRequests.clear();
            }
        });
    }

    /**
     * A zero for either dimension leaves the previous size in place, which is the display size
     * read in the constructor.
     */
    public final void setScreenSize(int width, int height) {
        if (width != 0 && height != 0) {
            this.screenWidth = width;
            this.screenHeight = height;
            this.sampleEnabled = true;
        }
    }

    /**
     * Keeps the application context rather than the one passed in, and reads the display size
     * once.
     */
    public BitmapLoader(Context context) {
        this.context = context.getApplicationContext();
        int[] screenSize = screenSize();
        this.screenWidth = screenSize[0];
        this.screenHeight = screenSize[1];
    }

    /**
     * Returns a shrink factor that is never above 1. If either ratio is at least 1 nothing is
     * scaled; otherwise the larger ratio is used, so one side matches the target and the other
     * still covers it. For example, 2000x1000 into 1080x1920 gives ratios 0.54 and 1.92 and
     * returns 1.0, while 2160x3840 into 1080x1920 returns 0.5.
     */
    private static float scaleFactor(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
        float widthRatio = ((float) targetWidth) / ((float) sourceWidth);
        float heightRatio = ((float) targetHeight) / ((float) sourceHeight);
        if (((double) widthRatio) >= 1.0d || ((double) heightRatio) >= 1.0d) {
            return 1.0f;
        }
        if (widthRatio >= heightRatio) {
            return widthRatio;
        }
        return heightRatio;
    }

    /**
     * Returns a power-of-two sample size. It is 1 when the image already fits the screen;
     * otherwise it doubles while half of each dimension divided by the scale still exceeds the
     * screen on both axes. For example, 8000x6000 on a 1080x1920 screen: at scale 1, 3000 > 1920
     * and 4000 > 1080, so the scale doubles to 2; then 1500 is not above 1920, so the result is 2.
     */
    private int calcSampleSize(BitmapFactory.Options bounds) {
        int height = bounds.outHeight;
        int width = bounds.outWidth;
        int screenWidth = this.screenWidth;
        int screenHeight = this.screenHeight;
        int scale = 1;
        if (height <= screenHeight && width <= screenWidth) {
            return 1;
        }
        int halfHeight = height / 2;
        int halfWidth = width / 2;
        while (halfHeight / scale > screenHeight && halfWidth / scale > screenWidth) {
            scale *= 2;
        }
        return scale;
    }

    public final void setConfig(Bitmap.Config config) {
        if (this.options == null) {
            this.options = new BitmapFactory.Options();
        }
        this.options.inPreferredConfig = config;
    }

    /**
     * Decodes from an opened asset when a manager is given, otherwise from a file path. The steps
     * are: a bounds-only pass that picks the sample size, the real decode, a decodeScaled fallback
     * for files only, and finally a shrink by scaleFactor. When the shrink produces a new bitmap,
     * the decoded one is recycled, so only the returned bitmap stays usable.
     */
    private Bitmap decodeAsset(AssetManager assetManager, String filePath) {
        if (this.options == null) {
            this.options = new BitmapFactory.Options();
        }
        // Sampling is worked out for each decode from the current screen size and stored in the
        // shared options.
        if (this.sampleEnabled) {
            // Separate options with inJustDecodeBounds make this pass fill only outWidth and
            // outHeight, without allocating pixels.
            BitmapFactory.Options customOptions = new BitmapFactory.Options();
            customOptions.inJustDecodeBounds = true;
            decodeStream(assetManager, filePath, customOptions);
            int originalWidth = customOptions.outWidth;
            int originalHeight = customOptions.outHeight;
            this.options.inSampleSize = calcSampleSize(customOptions);
            // The shared options must not be bounds-only here, or the decode below would return no
            // bitmap.
            this.options.inJustDecodeBounds = false;
        }
        Bitmap bitmap = decodeStream(assetManager, filePath, this.options);
        if (bitmap == null && assetManager == null) {
            // This fallback uses its own options with RGB_565, a smaller pixel format, and ignores
            // the shared options.
            bitmap = decodeScaled(filePath);
        }
        if (bitmap == null) {
            return null;
        }
        float scale = scaleFactor(bitmap.getWidth(), bitmap.getHeight(), this.screenWidth, this.screenHeight);
        Matrix scaler = new Matrix();
        scaler.setScale(scale, scale);
        // Filtering is on so the scaled bitmap is resampled smoothly. With scale 1, createBitmap
        // may hand back the source itself, which is why the recycle below is guarded.
        Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), scaler, true);
        if (bitmap2 != bitmap) {
            bitmap.recycle();
        }
        return bitmap2;
    }

    /**
     * I/O failures on the asset path, and any Exception or Error on the file path, are logged to
     * Crashlytics when it can be reached and yield null. The asset stream is closed in every case.
     */
    private static Bitmap decodeStream(AssetManager assetManager, String filePath, BitmapFactory.Options options) {
        if (assetManager != null) {
            InputStream inputStream = null;
            try {
                inputStream = assetManager.open(filePath);
                return BitmapFactory.decodeStream(inputStream, null, options);
            } catch (IOException ioException) {
                try {
                    CrashlyticsCore.getInstance().logException(ioException);
                } catch (Throwable th) {
                }
                return null;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ioException2) {
                        try {
                            CrashlyticsCore.getInstance().logException(ioException2);
                        } catch (Throwable th2) {
                        }
                    }
                }
            }
        } else {
            try {
                return BitmapFactory.decodeFile(filePath, options);
            } catch (Error | Exception e) {
                try {
                    CrashlyticsCore.getInstance().logException(e);
                    return null;
                } catch (Throwable t) {
                    return null;
                }
            }
        }
    }

    /**
     * The sample size is the larger source-to-display ratio, truncated. For example, a 3000x4000
     * file on a 1080x1920 display gives ratios 2.78 and 2.08, so inSampleSize is 2; the decoder
     * treats values below 1 as 1. This path reads the display metrics from resources, not the
     * stored screen size.
     */
    private Bitmap decodeScaled(String filePath) {
        if (this.context == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int widthPixels = this.context.getResources().getDisplayMetrics().widthPixels;
        int heightPixels = this.context.getResources().getDisplayMetrics().heightPixels;
        float sourceWidth = (float) options.outWidth;
        float sourceHeight = (float) options.outHeight;
        float scaleWidth = sourceWidth / ((float) widthPixels);
        float scaleHeight = sourceHeight / ((float) heightPixels);
        options.inSampleSize = scaleWidth < scaleHeight ? (int) scaleHeight : (int) scaleWidth;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * If the window manager query throws, the metrics keep whatever they held, which is zero if
     * getMetrics never ran; setScreenSize can later replace such values.
     */
    private int[] screenSize() {
        int screenWidth;
        int screenHeight;
        DisplayMetrics metrics = new DisplayMetrics();
        try {
            ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        } catch (Throwable th) {
            try {
                CrashlyticsCore.getInstance().logException(th);
                screenWidth = metrics.widthPixels;
                screenHeight = metrics.heightPixels;
            } catch (Throwable th2) {
                screenWidth = metrics.widthPixels;
                screenHeight = metrics.heightPixels;
            }
        }
        return new int[]{screenWidth, screenHeight};
    }

    /**
     * Synchronous counterpart of loadInto. It decodes on the calling thread without checking the
     * cache first, sets the file's modified time to now, caches the result, and returns null when
     * the file is missing or cannot be decoded.
     */
    public final Bitmap load(String key) {
        File file = new File(key);
        Bitmap bitmap = null;

        if (file.exists()) {
            file.setLastModified(System.currentTimeMillis());
            bitmap = decodeAsset(null, key);
        }
        if (bitmap == null) {
            return bitmap;
        }
        BitmapCache.putBitmap(key, bitmap, this.options);
        return bitmap;
    }

    /**
     * Returns false only when both url and localPath are empty or there is no callback. Otherwise
     * it returns true and the result arrives later through the callback.
     */
    public final boolean request(final Context context, final String url, final String localPath, final BitmapCallback callback, FileDownloadTask.Observer observer) {
        if ((TextUtils.isEmpty(url) && TextUtils.isEmpty(localPath)) || callback == null) {
            return false;
        }
        final String resolvedPath;
        if (TextUtils.isEmpty(localPath)) {
            // localPath wins when given; otherwise the path comes from FileUtils.cacheFilePath,
            // the same rule FileRequest applies.
            resolvedPath = FileUtils.cacheFilePath(context, url);
        } else {
            resolvedPath = localPath;
        }
        if (new File(resolvedPath).exists()) {
            loadInto(resolvedPath, false, callback);
        } else {
            // Created on the calling thread so that completion callbacks come back to that thread.
            final Handler handler = new Handler();
            ThreadHub.ThreadHubHolder.getInstance().workerHandler.post(new Runnable() {

                @Override
                public final void run() {
                    FileDownloadTask request = new FileDownloadTask(context, url, resolvedPath);
                    // On completion the file is decoded from resolvedPath through loadInto without
                    // forcing a reload; on error, onFailure is posted only if the loader is not
                    // cancelled by the time it runs.
                    request.listener = new FileDownloadTask.Listener() {
                        @Override
                        public final void onComplete() {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    BitmapLoader.this.loadInto(resolvedPath, false, callback);
                                }
                            });
                        }

                        @Override
                        public final void onError(ErrorInfo error) {
                            if (callback != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        if (BitmapLoader.this.cancelled) {
                                            return;
                                        }
                                        callback.onFailure();
                                    }
                                });
                            }
                        }
                    };
                    request.observer = observer;
                    BitmapLoader.this.pendingRequests.add(request);
                    if (BitmapLoader.this.downloadQueue != null) {
                        BitmapLoader.this.downloadQueue.addTaskWithPriority(request, true);
                    } else {
                        request.start();
                    }
                }
            });
        }
        return true;
    }

    /**
     * Returns false, with no callback, when path or callback is null or the loader is cancelled.
     * Otherwise one of onLoaded or onFailure is later posted to the caller's thread, unless the
     * loader is cancelled first.
     */
    public final boolean loadInto(final String path, final boolean forceReload, final BitmapCallback callback) {
        if (path == null || callback == null || this.cancelled) {
            return false;
        }
        final Handler handler = new Handler();
        ThreadHub.ThreadHubHolder.getInstance().workerHandler.post(new Runnable() {

            // Success or failure depends only on whether a bitmap is present, and the callback
            // receives no error details. The cancelled check runs at delivery time on the caller's
            // thread, so cancelling after the decode still suppresses the callback.
            private void deliver(final Bitmap bitmap, ErrorInfo error) {
                final Runnable runnable = new Runnable() {
                    @Override
                    public final void run() {
                        if (BitmapLoader.this.cancelled) {
                            return;
                        }
                        if (bitmap != null) {
                            callback.onLoaded(bitmap);
                        } else {
                            callback.onFailure();
                        }
                    }
                };
                handler.post(runnable);
            }

            @Override
            protected final void finalize() throws Throwable {
                super.finalize();
            }

            @Override
            public final void run() {
                if (BitmapLoader.this.cancelled) {
                    return;
                }

                ErrorInfo error = new ErrorInfo(0, "null");
                // forceReload skips the memory cache and always decodes again; the fresh bitmap
                // then replaces the cached entry.
                if (!forceReload) {
                    Bitmap bitmap = BitmapCache.lookupBitmap(path, BitmapLoader.this.options);
                    if (bitmap != null) {
                        deliver(bitmap, error);
                        return;
                    }
                }
                File file = new File(path);
                if (file.exists()) {
                    // As in load, each read sets the file's modified time to now.
                    file.setLastModified(System.currentTimeMillis());
                }
                Bitmap bitmap = decodeAsset(null, path);
                if (bitmap == null) {
                    if (BitmapLoader.this.cancelled) {
                        return;
                    }
                    // A missing file also ends here, because decoding a path that does not exist
                    // yields null.
                    error = new ErrorInfo(1, "bitmap decode error (" + path + ")");
                } else {
                    BitmapCache.putBitmap(path, bitmap, BitmapLoader.this.options);
                }
                deliver(bitmap, error);
            }
        });
        return true;
    }
}
