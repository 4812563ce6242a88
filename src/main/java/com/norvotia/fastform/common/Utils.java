package com.norvotia.fastform.common;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.WindowManager;

import com.norvotia.fastform.RacingApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared state of the swipe and prediction pages, and small helpers for dates, sizes, streams and
 * the downloaded advertisement images.
 */
public class Utils {
	/** Swipes counted since the main screen was created; every (AdInterval+1)th shows an ad. */
	public static int numberOfSwips = 0;
	/** True while the prediction page is the one on screen. */
	public static boolean predictionShown = false;
	/** Whether the prediction scene runs right to left, as the last prediction answer said. */
	public static boolean reverseAnimation = false;
	/** X of the last ACTION_DOWN on a fast form row, for flings whose start event is lost. */
	public static float actionDownXValue = 0;

	private static final Pattern JSON_DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d{4})?\\)/");

	/**
	 * Reads the API's "/Date(ms±hhmm)/" form. The milliseconds are UTC; the offset only tells the
	 * zone the server wrote them in. Anything else gives null.
	 */
	public static Date parseJsonDate(String jsonDate) {
		if (jsonDate == null)
			return null;
		Matcher m = JSON_DATE.matcher(jsonDate.trim());
		if (!m.matches())
			return null;
		return new Date(Long.parseLong(m.group(1)));
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	@SuppressWarnings("deprecation")
	public static Point getScreenDimensions(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		wm.getDefaultDisplay().getSize(size);
		return size;
	}

	public static void CopyStream(InputStream is, OutputStream os) {
		final int bufferSize = 1024;
		try {
			byte[] bytes = new byte[bufferSize];
			int count;
			while ((count = is.read(bytes, 0, bufferSize)) != -1) {
				os.write(bytes, 0, count);
			}
		} catch (IOException ex) {
			Log.w("Utils", "CopyStream: " + ex.getMessage());
		}
	}

	/**
	 * Downloads each image into RacingApplication.adImageStorage and lists the file names it
	 * stored in RacingApplication.advertisementNameList. A failed download is left out.
	 */
	public static void downloadAdvertisement(String[] adUrls) {
		File dir = new File(RacingApplication.adImageStorage);
		dir.mkdirs();
		RacingApplication.advertisementNameList.clear();
		for (int i = 0; i < adUrls.length; i++) {
			String name = "ad" + i + "_" + new File(adUrls[i]).getName();
			File file = new File(dir, name);
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(adUrls[i]).openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				InputStream is = conn.getInputStream();
				OutputStream os = new FileOutputStream(file);
				CopyStream(is, os);
				os.close();
				is.close();
				RacingApplication.advertisementNameList.add(name);
			} catch (IOException e) {
				Log.w("Utils", "advertisement " + adUrls[i] + ": " + e.getMessage());
				file.delete();
			}
		}
	}

	/** Removes the stored advertisement images and forgets their names. */
	public static void deleteAdvertisement() {
		File[] files = new File(RacingApplication.adImageStorage).listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
		RacingApplication.advertisementNameList.clear();
	}
}
