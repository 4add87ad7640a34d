/*
 * Process-wide bitmap cache keyed by image link, holding up to 4 MiB of pixel data and evicting
 * least recently used entries first.
 */
package com.mellevia.bruel.igag.caching;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class MemoryCache {

    final int MAX_ENTRIES = 10;
    static final int cacheSize = 1024 * 1024 * 4;
    private static LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    public static Bitmap get(String id) {
        return mMemoryCache.get(id);
    }

    /**
     * The first bitmap stored under a link is kept; later puts for that link are ignored.
     */
    public static void put(String id, Bitmap bitmap) {
        if (get(id) == null) {
            mMemoryCache.put(id, bitmap);
        }
    }

}
