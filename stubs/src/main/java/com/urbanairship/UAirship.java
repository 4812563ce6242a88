/*
 * Stand-in for the Urban Airship push library: takeOff records the application and options only.
 */
package com.urbanairship;

import android.app.Application;

public class UAirship {
	private static UAirship shared;
	private final Application application;
	private final AirshipConfigOptions options;

	private UAirship(Application application, AirshipConfigOptions options) {
		this.application = application;
		this.options = options;
	}

	public static synchronized void takeOff(Application application, AirshipConfigOptions options) {
		shared = new UAirship(application, options);
	}

	public static UAirship shared() {
		return shared;
	}
}
