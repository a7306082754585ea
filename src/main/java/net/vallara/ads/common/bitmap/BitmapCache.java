/*
 * Holds decoded bitmaps in one process-wide LRU cache whose budget is counted in kilobytes. Each
 * entry is keyed by a path plus a digest of the decode options, so one file decoded with different
 * options is stored twice. The static initializer creates the cache from the heap limit; if that
 * comes out as zero, the cache stays null, every lookup returns null and every put is ignored.
 * putBitmap and getBitmap lock on the cache instance while they work.
 */
package net.vallara.ads.common.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.crashlytics.android.core.CrashlyticsCore;

public final class BitmapCache {
    private static LruCache<String, Bitmap> memCache;

    public static Bitmap getBitmap(String key, BitmapFactory.Options options) {
        if (memCache == null || TextUtils.isEmpty(key)) {
            return null;
        }
        Bitmap bitmap;
        synchronized (memCache) {
            bitmap = memCache.get(cacheKey(key, options));
            if (bitmap == null) {
                return null;
            }
        }
        // Fails on a thread without a Looper, in which case no bitmap is returned.
        try {
            new Handler();
            return bitmap;
        } catch (Exception e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
                return null;
            } catch (Throwable th) {
                return null;
            }
        }
    }

    static void putBitmap(String key, Bitmap bitmap, BitmapFactory.Options options) {
        if (bitmap != null && memCache != null && !TextUtils.isEmpty(key)) {
            synchronized (memCache) {
                memCache.put(cacheKey(key, options), bitmap);
            }
        }
    }

    /**
     * Uses the same key as getBitmap but has no Looper check; loadInto calls it from a runnable
     * posted to the worker handler.
     */
    public static Bitmap lookupBitmap(String name, BitmapFactory.Options opts) {
        if (memCache == null || TextUtils.isEmpty(name)) {
            return null;
        }
        return memCache.get(cacheKey(name, opts));
    }

    /**
     * With null options the key is just the name. Otherwise each field that affects decoding is
     * appended: booleans as T or F, and the config as its enum ordinal, or 0 when unset. For
     * example, "a.png" with inSampleSize 2, the booleans false and the other numbers 0 gives
     * "a.png_F0F2F0F0_0".
     */
    private static String cacheKey(String name, BitmapFactory.Options optz) {
        if (optz == null) {
            return name;
        }
        return new StringBuilder(name).append("_").append(optz.inPurgeable ? "T" : "F").append(optz.inDensity).append(optz.inDither ? "T" : "F").append(optz.inSampleSize).append(optz.inInputShareable ? "T" : "F").append(optz.inPreferredConfig != null ? optz.inPreferredConfig.ordinal() : 0).append(optz.inScaled ? "T" : "F").append(optz.inScreenDensity).append("_").append(optz.inTargetDensity).toString();
    }

    static final class SizedLruCache extends LruCache<String, Bitmap> {
        public SizedLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        public final int sizeOf(String key, Bitmap bitmap) {
            int byteCount;
            if (Build.VERSION.SDK_INT >= 12) {
                byteCount = bitmap.getByteCount();
            } else {
                byteCount = bitmap.getRowBytes() * bitmap.getHeight();
            }
            int size = byteCount / 1024;
            return size == 0 ? 1 : size;
        }
    }

    static {
        // 2% of the maximum heap, in kilobytes
        final int cacheSize = Math.round(Runtime.getRuntime().maxMemory() / 1024L * 2L / 100L);
        if (memCache == null && cacheSize > 0) {
            memCache = new SizedLruCache(cacheSize);
        }
    }
}
