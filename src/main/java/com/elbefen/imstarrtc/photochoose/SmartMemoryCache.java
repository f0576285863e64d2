package com.elbefen.imstarrtc.photochoose;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of decoded bitmaps, least recently used out first, holding at most an eighth of
 * the heap (counted in bitmap bytes).
 */
public class SmartMemoryCache extends LruCache<String, Bitmap> {

    public SmartMemoryCache() {
        super((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8));
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }
}
