package com.lorlabex.tools.imgloader;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.lorlabex.tools.imgloader.interfaces.IDecoder;

/**
 * Loads images from the app's assets ("android_asset://path") into views:
 * {@code ImgLoader.load(url).size(w, h).into(view)}.
 */
public final class ImgLoader {
    public static final String ASSET_SCHEME = "android_asset://";

    private static final MemoryCache sCache = new MemoryCache();
    private static final IDecoder sDecoder = new Decoder();

    private ImgLoader() {}

    public static Request load(String url) {
        return new Request(url);
    }

    public static MemoryCache getCache() {
        return sCache;
    }

    public static IDecoder getDecoder() {
        return sDecoder;
    }

    /**
     * Decoded bitmaps by {@link Request#ramCacheKey()}, at most an eighth of the heap.
     */
    public static final class MemoryCache {
        private final LruCache<String, Bitmap> cache =
                new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
                    @Override
                    protected int sizeOf(String key, Bitmap value) {
                        return value.getByteCount();
                    }
                };

        MemoryCache() {}

        /**
         * The cached bitmap, or null when there is none or it was recycled.
         */
        public Bitmap getFromMemoryCache(String key) {
            Bitmap bitmap = cache.get(key);
            // A bitmap recycled elsewhere stays cached but is reported missing, so into() decodes
            // it again and replaces the entry.
            return bitmap == null || bitmap.isRecycled() ? null : bitmap;
        }

        void put(String key, Bitmap bitmap) {
            cache.put(key, bitmap);
        }

        public void clearAllMemoryCache() {
            cache.evictAll();
        }
    }
}
