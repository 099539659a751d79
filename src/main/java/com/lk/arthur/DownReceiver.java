/*
 * Logs the millisecond value carried in the "i" extra of each received broadcast.
 */
package com.lk.arthur;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DownReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// get the info
		long i = intent.getLongExtra("i", 0);
		Log.d("Unity", "get message " + i);
	}
}
