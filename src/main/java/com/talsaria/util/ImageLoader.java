/*
 * Loads images into ScaledImageView through Glide, backed by a small in-memory LRU of bitmaps
 * keyed by caller-chosen strings. Every loader except loadImageCached takes a sequence number from
 * the view before starting the request. It hands that number back with the result through
 * setImageIfCurrent, so a slow earlier request cannot replace a newer image. loadImageCached
 * instead lets Glide target the view directly and stores a start timestamp on the view for timing
 * network downloads. The LRU is filled and emptied only through putCachedBitmap and
 * removeCachedBitmap, and loadImageCached reads it.
 */
package com.talsaria.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LruCache;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.tormerio.app.framework.AppContext;
import com.norsalix.game.colorfy.activities.view.ScaledImageView;
import com.norsalix.game.colorfy.stats.EventLogger;
import com.norsalix.game.colorfy.util.ScreenUtils;

import java.io.File;

@SuppressLint("CheckResult")
public final class ImageLoader {

    /**
     * With LruCache's default sizeOf, each entry counts as 1, so at most three bitmaps are kept. A
     * fourth put evicts the least recently used one.
     */
    private static LruCache<String, Bitmap> bitmapCache = new LruCache<>(3);

    /**
     * Shorthand for loadImageWithOptions with the default decode format.
     */
    public static void loadImage(final Context context, final ScaledImageView pView, final String url) {
        loadImageWithOptions(context, pView, url, false);
    }

    /**
     * When cache is true, ImageTransformation is added to the request. The result is cast to
     * GifDrawable and started once setImageIfCurrent accepts it, so res must point to a GIF.
     */
    public static void loadAndAnimate(final Context context, final ScaledImageView view, final String res, final boolean cache) {
        final RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        if (cache) {
            requestOptions.transform(new ImageTransformation());
        }

        // The sequence is captured before the request starts. The callback compares it against the
        // view's current sequence so that outdated results are dropped.
        final long sequence = view.nextSequence();
        Glide.with(context)
                .load(res)
                .apply(requestOptions)
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public final void onResourceReady(final Drawable resource, final Transition<? super Drawable> transition) {
                        final Drawable drawable = resource;
                        if (view.setImageIfCurrent(drawable, sequence)) {
                            ((GifDrawable) drawable).start();
                        }
                    }
                });
    }

    public static void loadResourceImage(final Context context, final ScaledImageView pView, final int resId) {

        final RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);

        final long sequence = pView.nextSequence();
        Glide.with(context)
                .load(Integer.valueOf(resId))
                .apply(requestOptions)
                .into(new SimpleTarget<Drawable>() {
            @Override
            public final void onResourceReady(final Drawable resource, final Transition<? super Drawable> transition) {
                // The instanceof check lets static images be set without any animation call.
                if (pView.setImageIfCurrent(resource, sequence) && resource instanceof GifDrawable) {
                    final GifDrawable gifDrawable = (GifDrawable) resource;
                    // Play once; -1 loops forever, 0 takes the count stored in the image.
                    int loopCount = 1;
                    // setLoopCount checks the count; 0 takes the count stored in the image, and
                    // if that is also 0 it loops forever.
                    gifDrawable.setLoopCount(loopCount);
                    gifDrawable.start();
                }
            }
        });
    }

    /**
     * Setting rgb565 requests PREFER_RGB_565, which uses 2 bytes per pixel instead of ARGB_8888's
     * 4 and so halves memory for images without transparency.
     */
    public static void loadImageWithOptions(final Context context, final ScaledImageView pView, final String url, final boolean rgb565) {

        final RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        if (rgb565) {
            requestOptions.format(DecodeFormat.PREFER_RGB_565);
        }

        final long sequence = pView.nextSequence();
        Glide.with(context)
                .load(url)
                .apply(requestOptions)
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public final void onResourceReady(final Drawable resource, final Transition<? super Drawable> transition) {
                        final Drawable drawable = resource;
                        pView.setImageIfCurrent(drawable, sequence);
                    }
                });
    }

    /**
     * Picks a source in this order: a bitmap found in the LRU under cacheKey is shown at once;
     * otherwise, if cacheKey names an existing file, that file is loaded; otherwise paramUrl is
     * loaded. A null or empty cacheKey skips both cache lookups and goes straight to paramUrl. All
     * Glide loads here prefer RGB_565.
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

        final RequestOptions requestOptions = new RequestOptions().format(DecodeFormat.PREFER_RGB_565);

        String url = paramUrl;
        if (!TextUtils.isEmpty(cacheKey) && new File(cacheKey).exists()) {
            url = cacheKey;
            // For the local file, Glide's disk and memory caches are both bypassed, so each call
            // decodes the file again.
            requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true);
        } else {
            requestOptions.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        }
        // EventLogger.logThumbnailDownloadTime later receives this start time when the image
        // arrives from the network.
        pView.pendingSequence = System.currentTimeMillis();
        Glide.with(context)
                .load(url)
                .apply(requestOptions)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public final boolean onResourceReady(final Drawable resource, final Object model, final Target<Drawable> target, final DataSource dataSource, final boolean isFirstResource) {
                        // Only remote fetches are timed, while every successful load calls
                        // markStep2_2. Returning false lets Glide still deliver the drawable into
                        // pView.
                        if (dataSource == DataSource.REMOTE) {
                            EventLogger.logThumbnailDownloadTime(pView.pendingSequence);
                        }
                        EventLogger.markStep2_2();
                        return false;
                    }

                    @Override
                    public final boolean onLoadFailed(final GlideException e, final Object model, final Target<Drawable> target, final boolean isFirstResource) {
                        // Returning false leaves Glide's normal failure handling on the target in
                        // place.
                        EventLogger.logException("GlideException: " + e.getMessage() + " ; model: " + model.toString());
                        return false;
                    }
                })
                .into(pView);
    }

    public static void removeCachedBitmap(final String cacheKey) {

        // Both writers lock on bitmapCache itself.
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
