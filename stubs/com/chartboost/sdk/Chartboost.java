package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Chartboost ad SDK, which can't be had here: it logs what it is handed and shows
 * no ad, so it never claims the back key.
 */
public class Chartboost {
	private static final String TAG = "Chartboost";
	private static Chartboost instance = null;

	public static Chartboost sharedChartboost() {
		if (instance == null) {
			instance = new Chartboost();
		}
		return instance;
	}

	public void onCreate(Activity activity, String appId, String appSignature, Object delegate) {
		Log.d(TAG, "onCreate " + appId);
	}

	public void startSession() {
		Log.d(TAG, "startSession");
	}

	public void onStart(Activity activity) {
		Log.d(TAG, "onStart");
	}

	public void onStop(Activity activity) {
		Log.d(TAG, "onStop");
	}

	public void onDestroy(Activity activity) {
		Log.d(TAG, "onDestroy");
	}

	public boolean onBackPressed() {
		return false;
	}
}
