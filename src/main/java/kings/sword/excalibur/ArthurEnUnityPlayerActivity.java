/*
 * Hosts the Unity player and forwards its lifecycle to the payment SDK. Creation starts the shared
 * bridge's setup, and start, stop and destroy notify SDK before the superclass runs. Each resume
 * publishes a Facebook install event. A back press reaches the superclass only when
 * SDK.onBackPressed returns false.
 */
package kings.sword.excalibur;

import android.os.Bundle;

import com.facebook.Settings;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.calrolin.payment.v3.sdks.SDK;

public class ArthurEnUnityPlayerActivity extends UnityPlayerActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the single shared bridge, so SDK and login setup run again each time this activity
		// is created.
		UnityAndroidBridge.sharedInstance().onActivityCreate();
	}

	@Override
	protected void onStart() {
		SDK.onStart(UnityPlayer.currentActivity);
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Settings.publishInstallAsync(UnityPlayer.currentActivity, "YOUR_FACEBOOK_APP_ID");
	}
	
	@Override
	protected void onStop() {
		SDK.onStop(UnityPlayer.currentActivity);
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		SDK.onDestroy(UnityPlayer.currentActivity);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		if(!SDK.onBackPressed()) {
			super.onBackPressed();
		}
	}
}
