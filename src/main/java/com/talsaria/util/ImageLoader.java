package com.talsaria.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LruCache;

import com.bumptech.glide.e_2;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.tormerio.app.framework.AppContext;
import com.norsalix.game.colorfy.activities.view.ScaledImageView;
import com.norsalix.game.colorfy.stats.EventLogger;
import com.norsalix.game.colorfy.util.ScreenUtils;

import java.io.File;

/**
 * Glide loading helpers for ScaledImageView plus a small shared bitmap cache.
 */
@SuppressLint("CheckResult")
public final class ImageLoader {

    /**
     * Holds at most three bitmaps, since the default LruCache sizeOf counts each entry as 1.
     */
    private static LruCache<String, Bitmap> bitmapCache = new LruCache<>(3);

    public static void loadImage(final Context context, final ScaledImageView pView, final String url) {
        loadImageWithOptions(context, pView, url, false);
    }

    /**
     * Starts the drawable animation only if this request is still the view's latest one.
     */
    public static void loadAndAnimate(final Context context, final ScaledImageView view, final String res, final boolean cache) {
        final com.bumptech.glide.f.e requestOptions = new com.bumptech.glide.f.e().b(com.bumptech.glide.load.b.i.e);
        if (cache) {
            requestOptions.a(new ImageTransformation());
        }

        // Taking the sequence before the request lets a slower earlier load be ignored when a
        // newer one was started later.
        final long sequence = view.nextSequence();
        ((ImageRequestManager) e_2.b(context))
                .b(res)
                .b(requestOptions)
                .a(new com.bumptech.glide.f.a.f() {
                    @Override
                    public final void a(final Object resource) {
                        final Drawable drawable = (Drawable) resource;
                        if (view.setImageIfCurrent(drawable, sequence)) {
                            ((com.bumptech.glide.load.d.e.c) drawable).start();
                        }
                    }
                });
    }

    public static void loadResourceImage(final Context context, final ScaledImageView pView, final int resId) {

        final com.bumptech.glide.f.e requestOptions = new com.bumptech.glide.f.e().b(com.bumptech.glide.load.b.i.e);

        final long sequence = pView.nextSequence();
        ((ImageRequestManager) e_2.b(context))
                .b(Integer.valueOf(resId))
                .b(requestOptions)
                .a(new com.bumptech.glide.f.a.f() {
            @Override
            public final void a(final Object resource) {
                final Drawable drawable = (Drawable) resource;
                if (pView.setImageIfCurrent(drawable, sequence)) {
                    final com.bumptech.glide.load.d.e.c gifDrawable = (com.bumptech.glide.load.d.e.c) drawable;
                    // Play once; -1 loops forever, 0 takes the count stored in the image.
                    int loopCount = 1;
                    if (loopCount <= 0 && loopCount != -1 && loopCount != 0) {
                        throw new IllegalArgumentException("Loop count must be greater than 0, or equal to GlideDrawable.LOOP_FOREVER, or equal to GlideDrawable.LOOP_INTRINSIC");
                    }
                    // 0 means use the count stored in the image; if that is also 0, loop forever.
                    if (loopCount == 0) {
                        loopCount = gifDrawable.a.a.a.g();
                        if (loopCount == 0) {
                            loopCount = -1;
                        }
                    }
                    gifDrawable.c = loopCount;
                    gifDrawable.start();
                }
            }
        });
    }

    /**
     * rgb565 trades colour depth for half the memory per pixel.
     */
    public static void loadImageWithOptions(final Context context, final ScaledImageView pView, final String url, final boolean rgb565) {

        final com.bumptech.glide.f.e requestOptions = new com.bumptech.glide.f.e().b(com.bumptech.glide.load.b.i.e);
        if (rgb565) {
            requestOptions.a(DecodeFormat.PREFER_RGB_565);
        }

        final long sequence = pView.nextSequence();
        ((ImageRequestManager) e_2.b(context))
                .b(url)
                .b(requestOptions)
                .a(new com.bumptech.glide.f.a.f() {
                    @Override
                    public final void a(final Object resource) {
                        final Drawable drawable = (Drawable) resource;
                        pView.setImageIfCurrent(drawable, sequence);
                    }
                });
    }

    /**
     * A cached bitmap is shown at once; otherwise a local file at cacheKey is preferred over
     * paramUrl.
     */
    public static void loadImageCached(final Context context, final ScaledImageView pView, final String paramUrl, String cacheKey) {

        ScreenUtils.prepare();
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(cacheKey)) {
            bitmap = bitmapCache.get(cacheKey);
        }
        if (null != bitmap) {
            pView.setImageDrawable(new BitmapDrawable(AppContext.getContext().getResources(), bitmap));
            return;
        }

        final com.bumptech.glide.f.e requestOptions = new com.bumptech.glide.f.e().a(DecodeFormat.PREFER_RGB_565);

        String url = paramUrl;
        if (!TextUtils.isEmpty(cacheKey) && new File(cacheKey).exists()) {
            url = cacheKey;
            // The local file is loaded with its own cache strategy and skipMemoryCache enabled.
            requestOptions.b(com.bumptech.glide.load.b.i.b).b(true);
        } else {
            requestOptions.b(com.bumptech.glide.load.b.i.e);
        }
        // Start time of the request, used to report the download time when the image comes from
        // the network.
        pView.pendingSequence = System.currentTimeMillis();
        ((ImageRequestManager) e_2.b(context))
                .b(url)
                .b(requestOptions)
                .b(new com.bumptech.glide.f.d<Drawable>() {
                    @Override
                    public final boolean a(final DataSource dataSource) {
                        if (dataSource == DataSource.REMOTE) {
                            EventLogger.logThumbnailDownloadTime(pView.pendingSequence);
                        }
                        EventLogger.markStep2_2();
                        // Returning false lets Glide go on to set the image or show the error as
                        // usual.
                        return false;
                    }

                    @Override
                    public final boolean a(final com.bumptech.glide.load.b.p e, final Object model) {
                        EventLogger.logException("GlideException: " + e.getMessage() + " ; model: " + model.toString());
                        return false;
                    }
                })
                .a(pView);
    }

    public static void removeCachedBitmap(final String cacheKey) {

        // Synchronised on the cache so remove and put do not interleave.
        synchronized (bitmapCache) {
            bitmapCache.remove(cacheKey);
        }
    }

    public static void putCachedBitmap(final String cacheKey, final Bitmap bitmap) {

        synchronized (bitmapCache) {
            bitmapCache.put(cacheKey, bitmap);
        }
    }
}
