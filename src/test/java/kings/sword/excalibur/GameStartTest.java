/*
 * Checks what the launcher activity does at start and through its lifecycle. This covers which
 * trackers start and in what order they log under tag Payelex, how unity2SdkInit answers, and how
 * SDK.initAll reacts to changed or absent manifest meta-data. SDK caches its info in a static
 * field, so each rerun of initAll first forgets that field and resets the log, and only the new
 * run's lines are compared.
 */
package kings.sword.excalibur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.calrolin.payment.v3.sdks.SDK;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Jobs 1, 2 and 14: the game's start, the SDK init message and the trackers. */
public class GameStartTest extends Host {

	private static List<String> logged(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
	}

	@Test
	public void startInitsTheTrackersFromTheManifestAndSdkInitAnswersUnity() {
		// The start log order is fixed: one init line appears twice, and OnStart comes last.
		assertEquals(Arrays.asList("Tapjoy init", "Chartboost init", "Facebook init", "Hasoffers init", "Fiksu init",
				"GA init", "Hasoffers init", "register action", "OnStart"), logged("Payelex"));
		assertTrue(logged("Fiksu").contains("registration sampleuser"));

		UnityAndroidBridge.sharedInstance().unity2SdkInit();
		assertEquals(Arrays.asList("onSdkInitFinish()"), unity());
	}

	@Test
	public void lifecycleAndBackKeyGoToTheSdk() {
		game.pause().stop();
		assertTrue(logged("Chartboost").contains("onStop"));
		assertTrue(logged("EasyTracker").contains("activityStop ArthurEnUnityPlayerActivity"));
		game.start().resume();
		game.get().onBackPressed();
		// The activity finishes on back because no ad consumed the key.
		assertTrue("Chartboost shows no ad, so the activity takes the back key", game.get().isFinishing());
		game.pause().stop().destroy();
		assertTrue(logged("Payelex").contains("onDestroy"));
	}

	@Test
	public void nativeActivityIsWiredTheSameWay() {
		ShadowLog.reset();
		// The native activity writes the same init, register and start/stop lines.
		launch(ArthurEnUnityPlayerNativeActivity.class).pause().stop();
		assertTrue(logged("Payelex").containsAll(Arrays.asList("Tapjoy init", "register action", "OnStart", "OnStop")));
	}

	@Test
	public void metaDataSwitchesEachTracker() throws Exception {
		Bundle meta = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("kings.sword.excalibur").applicationInfo.metaData;
		// Each of these four edits (a removed key, a blank string, a zero id and an unexpected
		// switch value) keeps its tracker from starting, so only two inits remain.
		meta.remove("337_TAPJOY_APPKEY");
		meta.putString("337_CHARTBOOST_APPID", " ");
		meta.putInt("337_FACEBOOK_APPID", 0);
		meta.putString("337_FIKSU_ON", "yes");
		forget(SDK.class, "info");
		ShadowLog.reset();
		SDK.initAll(game.get());
		assertEquals(Arrays.asList("Hasoffers init", "GA init"), logged("Payelex"));
	}

	@Test
	public void anUpdateIsTrackedAsOneAndNoMetaDataStartsNoTracker() throws Exception {
		forget(SDK.class, "info");
		ShadowLog.reset();
		// Passing true counts as an update, which is tracked once as trackUpdate.
		SDK.initAll(game.get(), true);
		assertEquals(Arrays.asList("trackUpdate"), logged("MobileAppTracker").stream().filter(l -> l.startsWith("track")).collect(Collectors.toList()));

		// With no meta-data, no tracker starts, yet registerAction and Purchases still log their
		// actions.
		shadowOf(game.get().getPackageManager()).getInternalMutablePackageInfo("kings.sword.excalibur").applicationInfo.metaData = null;
		forget(SDK.class, "info");
		ShadowLog.reset();
		SDK.initAll(game.get());
		SDK.registerAction(game.get());
		SDK.Purchases(game.get(), "42", 0.99, "USD");
		assertEquals(Arrays.asList("register action", "Purchases action"), logged("Payelex"));
	}
}
