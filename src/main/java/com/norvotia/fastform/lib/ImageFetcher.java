package com.norvotia.fastform.lib;

import android.content.Context;

/**
 * Fetches images at a fixed size into an ImageCache, optionally fading them in.
 */
public class ImageFetcher {
	private final Context context;
	private final int imageWidth;
	private final int imageHeight;
	private ImageCache imageCache;
	private boolean fadeInBitmap = true;

	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		this.context = context;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}

	public void setImageCache(ImageCache imageCache) {
		this.imageCache = imageCache;
	}

	public void setImageFadeIn(boolean fadeIn) {
		fadeInBitmap = fadeIn;
	}
}
