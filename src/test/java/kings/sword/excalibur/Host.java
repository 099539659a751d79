/*
 * Base class that runs every test in Robolectric and sets up the game before each one. What the
 * game prints is collected in a buffer, and unity parses its UnitySendMessage lines into
 * "method(message)" entries. A screen the game asks for is only a recorded intent until shown or
 * showing builds it. settle waits out background work by polling, and recorder turns a callback
 * interface into a list of calls.
 */
package kings.sword.excalibur;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.calrolin.payment.v3.android.Payelex;
import com.calrolin.payment.v3.android.xa.XA;
import com.calrolin.payment.v3.sdks.SDK;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.StandInServer;

/**
 * Plays Unity and the phone for the tests: a fresh game started from the launcher activity, with
 * the stand-in server up, external storage mounted, and what the game prints (its messages to
 * Unity among it) kept for the test to read.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private final PrintStream stdout = System.out;
	protected ActivityController<? extends Activity> game;

	@Before
	public void startGame() throws Exception {
		StandInServer.start();
		// Autoflush is on, so each printed line reaches the buffer at once.
		System.setOut(new PrintStream(printed, true));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 32768 of 65536 blocks are available, more than the 1000-block case that PluginToolTest
		// uses to make Init fail.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 65536, 32768, 32768);
		// Static state survives from test to test in one JVM, so the bridge singleton, SDK info,
		// sub-SDKs, hidden channels and XA ids are cleared before launching.
		forget(UnityAndroidBridge.class, "mBridge");
		forget(SDK.class, "info");
		Payelex.getSubSDK().clear();
		Payelex.hiddenChannels.clear();
		XA.set(null, null);
		game = launch(ArthurEnUnityPlayerActivity.class);
	}

	@After
	public void restoreOut() {
		// Restores the real stream so later output does not go to a buffer no one reads.
		System.setOut(stdout);
	}

	/** Clears a static field, as a new process of the game would start without it. */
	protected static void forget(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// A null target works here only because the field is static; its value becomes null.
		field.set(null, null);
	}

	protected ActivityController<? extends Activity> launch(Class<? extends Activity> launcher) {
		ActivityController<? extends Activity> started = Robolectric.buildActivity(launcher).setup();
		// Names Game as the receiving object, which is the prefix unity() looks for.
		UnityAndroidBridge.sharedInstance().unity2SdkSetMessageObjName("Game");
		settle();
		return started;
	}

	protected String printed() {
		return printed.toString();
	}

	/** What Unity heard so far, a "method(message)" each. */
	protected List<String> unity() {
		List<String> heard = new ArrayList<String>();
		for (String line : printed().split("\n")) {
			// Debug messages are skipped. substring(23) drops "UnitySendMessage(Game, " and the
			// closing parenthesis, and splitting into at most two parts keeps commas inside the
			// message. For example, "UnitySendMessage(Game, onLoginFinish, 5=abc)" becomes
			// "onLoginFinish(5=abc)".
			if (line.startsWith("UnitySendMessage(Game, ") && !line.contains("OnSdk2UnityDebug")) {
				String[] part = line.substring(23, line.length() - 1).split(", ", 2);
				heard.add(part[0] + "(" + part[1] + ")");
			}
		}
		return heard;
	}

	/** Runs the main looper until the game's background threads are done. */
	protected static void settle() {
		// Gives up after ten seconds even if threads are still busy.
		long end = System.currentTimeMillis() + 10000;
		// The loop continues while any thread with a default "Thread-" name is alive and not
		// WAITING; a WAITING thread counts as idle, so a blocked worker does not hold the loop
		// until the timeout.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream().anyMatch(
				t -> t.getName().startsWith("Thread-") && t.isAlive() && t.getState() != Thread.State.WAITING));
		// One last idle delivers whatever the threads posted just before they ended.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Android's part: shows the screen that the game asked for last. */
	protected static <T extends Activity> T shown(Class<T> screen) {
		return showing(screen).get();
	}

	/** The same, with the screen's lifecycle left to the test. */
	protected static <T extends Activity> ActivityController<T> showing(Class<T> screen) {
		// getNextStartedActivity removes the intent it returns, so each call uses up one screen
		// request, and the screen is built from that intent.
		Intent intent = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** A callback of that type that writes down each call, "name[args]", and answers false. */
	@SuppressWarnings("unchecked")
	protected static <T> T recorder(Class<T> type, List<String> calls) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
			calls.add(m.getName() + (args == null ? "" : Arrays.toString(args)));
			// A boolean method needs a non-null answer, because a proxy returning null for a
			// primitive return type throws; every other method gets null.
			return m.getReturnType() == boolean.class ? false : null;
		});
	}
}
