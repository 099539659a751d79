package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK's install ping, which can't be had here: it logs what it is handed.
 */
public final class Settings {
	public static void publishInstallAsync(Context context, String applicationId) {
		Log.d("Facebook", "publishInstallAsync " + applicationId);
	}
}
