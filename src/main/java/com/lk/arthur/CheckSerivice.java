/*
 * Runs a started service that, on its first start, spawns a thread broadcasting the current time
 * in milliseconds under action com.lk.downinfo with extra "i"; onDestroy interrupts that thread.
 */
package com.lk.arthur;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class CheckSerivice extends Service 
{
	@Override
	public IBinder onBind(Intent intent) 
	{
		// Returning null means callers can only start this service, not bind to it.
		return null;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		Log.d("Unity", "service create");
	}

	Thread mWorking = null;
	@Override
	public void onStart(Intent intent, int startId) 
	{
		Log.i("TAG", "Services onStart");
		super.onStart(intent, startId);
		
		// Repeated starts reuse the running thread instead of adding another.
		if(mWorking == null)
		{
			mWorking = new Thread()
			{
				@Override  
				public void run() 
				{
					// broadcast the current time once per second, until onDestroy interrupts
					while(!isInterrupted())
					{
						Intent i = new Intent();
						i.putExtra("i", System.currentTimeMillis());
						i.setAction("com.lk.downinfo");
						sendBroadcast(i);
						
						try
						{
							// An interrupt during the sleep ends the thread.
							sleep(1000);
						} 
						catch (InterruptedException e)
						{
							e.printStackTrace();
							break;
						}
					}
				}
			};
			mWorking.start();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mWorking != null)
			mWorking.interrupt();
		// Cleared so a later start spawns a new thread.
		mWorking = null;
		
		Log.d("Unity", "service onDestroy");
	}
}
