package com.fiksu.asotracking;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Fiksu tracking SDK, which can't be had here: it logs what it is handed.
 */
public class FiksuTrackingManager {
	private static final String TAG = "Fiksu";

	public static void initialize(Application application) {
		Log.d(TAG, "initialize");
	}

	public static void uploadRegistrationEvent(Context context, String username) {
		Log.d(TAG, "registration " + username);
	}

	public static void uploadPurchaseEvent(Context context, String username, double price, String currency) {
		Log.d(TAG, "purchase " + username + " " + price + " " + currency);
	}
}
