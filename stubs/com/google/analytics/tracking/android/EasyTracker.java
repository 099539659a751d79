package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google Analytics' EasyTracker, which can't be had here: it logs what it is handed.
 */
public class EasyTracker {
	private static final String TAG = "EasyTracker";
	private static EasyTracker instance = null;

	public static EasyTracker getInstance() {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void setContext(Context context) {
		Log.d(TAG, "setContext");
	}

	public void activityStart(Activity activity) {
		Log.d(TAG, "activityStart " + activity.getLocalClassName());
	}

	public void activityStop(Activity activity) {
		Log.d(TAG, "activityStop " + activity.getLocalClassName());
	}
}
