package com.tapjoy;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Tapjoy SDK, which can't be had here: it logs what it is handed.
 */
public class TapjoyConnect {
	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		Log.d("Tapjoy", "requestTapjoyConnect " + appId);
	}
}
