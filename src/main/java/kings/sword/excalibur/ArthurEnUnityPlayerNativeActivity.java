/*
 * Does the same as the non-native player activity, on top of UnityPlayerNativeActivity. Lifecycle
 * events go to SDK, each resume publishes a Facebook install event, and a back press reaches the
 * superclass only if SDK.onBackPressed returns false.
 */
package kings.sword.excalibur;

import android.os.Bundle;

import com.facebook.Settings;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;
import com.calrolin.payment.v3.sdks.SDK;

public class ArthurEnUnityPlayerNativeActivity extends UnityPlayerNativeActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts SDK and login setup through the shared bridge after the Unity player is created.
		UnityAndroidBridge.sharedInstance().onActivityCreate();
	}

	@Override
	protected void onStart() {
		SDK.onStart(UnityPlayer.currentActivity);
		super.onStart();
	}
	@Override
	protected void onStop() {
		SDK.onStop(UnityPlayer.currentActivity);
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Settings.publishInstallAsync(UnityPlayer.currentActivity, "YOUR_FACEBOOK_APP_ID");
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
