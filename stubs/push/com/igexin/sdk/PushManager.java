/*
 * Stand-in for the Getui push SDK (PushManager), which no package registry here serves.
 * It holds only the members the app calls. There is no push service behind it: messages reach
 * the app's receiver only as broadcasts sent on this device, and no feedback is delivered.
 */
package com.igexin.sdk;

import android.content.Context;

public class PushManager {

	private static final PushManager INSTANCE = new PushManager();

	public static PushManager getInstance() {
		return INSTANCE;
	}

	public void initialize(Context context) {
	}

	/** Returns whether the receipt reached the push service: never, with no service here. */
	public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
		return false;
	}
}
