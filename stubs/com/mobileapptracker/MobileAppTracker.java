/*
 * Every call here only writes a debug log line; nothing is sent, so installs, updates and actions
 * are never tracked.
 */
package com.mobileapptracker;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the HasOffers MobileAppTracker SDK, which can't be had here: it logs what it is
 * handed.
 */
public class MobileAppTracker {
	private static final String TAG = "MobileAppTracker";

	public MobileAppTracker(Context context, String advertiserId, String conversionKey) {
		Log.d(TAG, "advertiser " + advertiserId);
	}

	public void setAllowDuplicates(boolean allow) {
		Log.d(TAG, "allowDuplicates " + allow);
	}

	public void setDebugMode(boolean debug) {
		Log.d(TAG, "debugMode " + debug);
	}

	public void setEventReferrer(String referrer) {
		Log.d(TAG, "eventReferrer " + referrer);
	}

	public void trackInstall() {
		Log.d(TAG, "trackInstall");
	}

	public void trackUpdate() {
		Log.d(TAG, "trackUpdate");
	}

	public void trackAction(String event) {
		Log.d(TAG, "trackAction " + event);
	}

	public void trackAction(String event, double revenue, String currency) {
		Log.d(TAG, "trackAction " + event + " " + revenue + " " + currency);
	}
}
