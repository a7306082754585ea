/*
 * Glide transformation that returns the bitmap unchanged. Its fixed id, its equality and its hash
 * still make Glide treat the result as a transformed image with its own cache entries.
 */
package com.talsaria.util;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * The transformation ImageLoader adds to a request that asks for caching; it keeps the image as
 * it is, and its id marks the transformed result in Glide's cache key.
 */
public class ImageTransformation extends BitmapTransformation {
    private static final String ID = "com.talsaria.util.ImageTransformation";
    /**
     * Encoded once, so the same bytes go into every disk cache key.
     */
    private static final byte[] ID_BYTES = ID.getBytes(Charset.forName("UTF-8"));

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Hands back the input bitmap, so nothing is taken from or returned to the pool.
        return toTransform;
    }

    @Override
    public boolean equals(Object o) {
        // Every instance equals every other and shares one hashCode, so two requests carrying this
        // transformation count as the same for Glide's memory cache.
        return o instanceof ImageTransformation;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // Adding the id keeps disk-cache entries for this transformation apart from entries of
        // requests without it.
        messageDigest.update(ID_BYTES);
    }
}
