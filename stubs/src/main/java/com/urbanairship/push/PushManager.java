/*
 * Stand-in for the Urban Airship push manager: enablePush hands out a local APID, and the intent
 * receiver is only remembered, since no push ever arrives.
 */
package com.urbanairship.push;

import java.util.UUID;

public class PushManager {
	private static final PushManager shared = new PushManager();
	private String apid;
	private Class<?> intentReceiver;

	public static void enablePush() {
		synchronized (shared) {
			if (shared.apid == null)
				shared.apid = UUID.randomUUID().toString();
		}
	}

	public static PushManager shared() {
		return shared;
	}

	public void setIntentReceiver(Class<?> receiver) {
		intentReceiver = receiver;
	}

	public String getAPID() {
		return apid;
	}
}
