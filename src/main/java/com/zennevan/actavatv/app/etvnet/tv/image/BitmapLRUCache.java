/*
 * Volley's ImageLoader reads and writes through getBitmap and putBitmap, keyed by URL. LruCache
 * evicts the least recently used bitmaps once their summed sizes pass the limit.
 */
package com.zennevan.actavatv.app.etvnet.tv.image;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * In-memory image cache for Volley's ImageLoader, an eighth of the app's memory class.
 */
public class BitmapLRUCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public BitmapLRUCache(Context context) {
        // getMemoryClass is in megabytes, so a value of 64 gives 64 × 1024 × 1024 / 8 = 8,388,608
        // bytes.
        super(((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() * 1024 * 1024 / 8);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Counts bytes, matching the byte limit: a bitmap 100 rows high with 800-byte rows counts
        // 80,000.
        return value.getRowBytes() * value.getHeight();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
