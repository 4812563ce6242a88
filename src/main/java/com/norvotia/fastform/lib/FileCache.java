package com.norvotia.fastform.lib;

import android.content.Context;

import java.io.File;

/**
 * Files for downloaded images, one per URL, in the app's cache directory.
 */
public class FileCache {
	private final File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	public File getFile(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}
}
