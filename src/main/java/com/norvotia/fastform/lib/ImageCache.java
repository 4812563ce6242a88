package com.norvotia.fastform.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;
import java.util.HashMap;

/**
 * A memory cache of bitmaps, bounded in bytes, with a folder of its own in the app's cache
 * directory. One cache exists per name.
 */
public class ImageCache {
	private static final HashMap<String, ImageCache> caches = new HashMap<String, ImageCache>();
	private final LruCache<String, Bitmap> memoryCache;
	private final File diskCacheDir;

	private ImageCache(Context context, String uniqueName, int memCacheSize) {
		diskCacheDir = new File(context.getCacheDir(), uniqueName);
		diskCacheDir.mkdirs();
		memoryCache = new LruCache<String, Bitmap>(memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	public static synchronized ImageCache findOrCreateCache(Context context, String uniqueName, int memCacheSize) {
		ImageCache cache = caches.get(uniqueName);
		if (cache == null) {
			cache = new ImageCache(context, uniqueName, memCacheSize);
			caches.put(uniqueName, cache);
		}
		return cache;
	}
}
