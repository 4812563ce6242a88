/*
 * Stand-in for the Urban Airship push library (not served by any registry). It keeps only what
 * RacingApplication calls; no push service is reached and no push ever arrives.
 */
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {
	public String packageName;

	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		AirshipConfigOptions options = new AirshipConfigOptions();
		options.packageName = context.getPackageName();
		return options;
	}
}
