package com.norvotia.fastform.lib;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads a typeface from assets/fonts/NAME.ttf once and hands out the same instance after that.
 */
public class FontfaceCache {
	private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

	public static synchronized Typeface get(Context context, String name) {
		Typeface typeface = cache.get(name);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/" + name + ".ttf");
			cache.put(name, typeface);
		}
		return typeface;
	}
}
