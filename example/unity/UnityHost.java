/*
 * Runs a script of plugin calls inside Robolectric and prints what each call causes. run prepares
 * the environment, then for each script line find picks an overload, the words are converted to
 * its parameter types, the method is invoked reflectively, and settle plays the Android side. The
 * services and screens lists collect every controller created by run and by settle, and shown
 * carries the last reported dialog from one call to the next. StandInServer is started before
 * anything else and stopped after teardown.
 */
package unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.lk.arthur.PluginTool;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kings.sword.excalibur.ArthurEnUnityPlayerActivity;
import kings.sword.excalibur.ArthurEnUnityPlayerNativeActivity;
import kings.sword.excalibur.UnityAndroidBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import standin.StandInServer;

/**
 * Plays the host's part, Unity's, and no more. It starts the stand-in server, sets the phone up
 * (external storage mounted, with room), creates the launcher activity (the native one with
 * -Dnative=true), then runs each line of the calls file named by -Dcalls=...:
 * "bridge method args" on UnityAndroidBridge.sharedInstance(), "tool method args" on one
 * PluginTool, or "some.Class method args" for a static call. Words are split on spaces and the
 * last argument takes the rest of the line; ${sdcard} stands for the external storage folder.
 * After each call, Android's part: the services and screens the call asked for are started and the
 * main looper runs until the threads the call started have ended or wait idle (at most three seconds).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every service settle built, in start order, so run can destroy each one at the end.
	 */
	private final List<ServiceController<? extends Service>> services = new ArrayList<>();
	/**
	 * The launcher first, then every screen settle opened; run pauses, stops and destroys them in
	 * this order.
	 */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	/**
	 * getLatestAlertDialog keeps returning the same dialog, so without this the dialog would be
	 * printed again after every later call.
	 */
	private AlertDialog shown = null;

	@Test
	public void run() throws Exception {
		// Sends Android log output to stdout, so it appears between the "> " and "< " lines.
		ShadowLog.stream = System.out;
		StandInServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sdcard = Environment.getExternalStorageDirectory();
		// Per ShadowStatFs.registerStats, the folder reports 65536 blocks, with 32768 free and
		// 32768 available.
		ShadowStatFs.registerStats(sdcard, 65536, 32768, 32768);
		// Boolean.getBoolean is true only when the property is the text true, in any case; an
		// absent property or any other value picks the plain activity.
		Class<? extends Activity> launcher = Boolean.getBoolean("native")
				? ArthurEnUnityPlayerNativeActivity.class : ArthurEnUnityPlayerActivity.class;
		screens.add(Robolectric.buildActivity(launcher).setup());
		// The snapshot is taken after setup, so threads the launcher already started count as
		// existing and are not waited on; this pass starts what onCreate asked for.
		settle(new HashSet<>(Thread.getAllStackTraces().keySet()));
		PluginTool tool = new PluginTool();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			if (line.isBlank() || line.startsWith("#")) continue;
			// Example: "tool pay 5 ${sdcard}/a b" with the storage folder at /sdcard becomes
			// [tool, pay, 5, /sdcard/a, b]; a run of spaces counts as one separator.
			String[] words = line.trim().replace("${sdcard}", sdcard.getPath()).split(" +");
			// Any first word other than tool or bridge is taken as a class name, and the null
			// target makes invoke call a static method.
			Object target = words[0].equals("tool") ? tool : words[0].equals("bridge") ? UnityAndroidBridge.sharedInstance() : null;
			Class<?> type = target != null ? target.getClass() : Class.forName(words[0]);
			// Everything after the method name counts as arguments, so a line of two words looks
			// for a method that takes none.
			Method method = find(type, words[1], words.length - 2);
			Object[] args = new Object[method.getParameterCount()];
			for (int i = 0; i < args.length; i++) {
				// Only the last parameter takes the rest of the line: for a two-parameter method
				// and words [tool, pay, 5, x, y] the arguments are "5" and "x y".
				String word = i < args.length - 1 ? words[i + 2] : String.join(" ", Arrays.copyOfRange(words, i + 2, words.length));
				Class<?> p = method.getParameterTypes()[i];
				// find allows only int, long and String parameters; a non-numeric word for int or
				// long throws NumberFormatException and ends the run.
				args[i] = p == int.class ? Integer.valueOf(word) : p == long.class ? Long.valueOf(word) : word;
			}
			System.out.println("\n> " + line);
			Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
			// An exception thrown inside the called method arrives wrapped in
			// InvocationTargetException and ends the run.
			Object result = method.invoke(target, args);
			settle(before);
			if (method.getReturnType() != void.class) System.out.println("< " + words[1] + " returned " + result);
		}
		for (ActivityController<? extends Activity> screen : screens) screen.pause().stop().destroy();
		for (ServiceController<? extends Service> service : services) service.destroy();
		StandInServer.stop();
	}

	/** The public method of that name, taking words, with the most parameters that the words fill. */
	private static Method find(Class<?> type, String name, int words) {
		// Example: with pay(String) and pay(String, int), one argument word picks pay(String) and
		// two pick pay(String, int); overloads with equal counts keep whichever getMethods lists
		// first, an order that is not fixed.
		Method best = null;
		for (Method m : type.getMethods()) {
			if (!m.getName().equals(name) || m.getParameterCount() > words) continue;
			if (!Arrays.stream(m.getParameterTypes()).allMatch(p -> p == String.class || p == int.class || p == long.class)) continue;
			if (best == null || m.getParameterCount() > best.getParameterCount()) best = m;
		}
		// Also thrown when the only methods of that name take some other parameter type.
		if (best == null) throw new IllegalArgumentException("no method " + name + " for " + words + " arguments");
		return best;
	}

	/** Android's part: starts what was asked for and runs the main looper until the new threads are done. */
	private void settle(Set<Thread> before) throws Exception {
		// A three-second wall-clock budget per call; once it runs out, threads still working are
		// left running and the next line proceeds.
		long end = System.currentTimeMillis() + 3000;
		boolean busy = true;
		while (busy && System.currentTimeMillis() < end) {
			// Runs what is queued on the main looper, such as runnables that other threads posted
			// to a main-thread Handler.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				System.out.println("  service " + intent.getComponent().getShortClassName() + " started");
				// Each request becomes a created service whose startCommand gets flags 0 and a
				// start id equal to its position in services, counting from 1.
				services.add(Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().startCommand(0, services.size() + 1));
			}
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				System.out.println("  screen " + (intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent) + " shown");
				// An intent without an explicit component is only printed, since no class can be
				// built from it.
				if (intent.getComponent() != null) {
					screens.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
				}
			}
			Thread.sleep(20);
			// A new thread counts as busy unless it is a daemon, has ended or is in WAITING;
			// TIMED_WAITING, as in Thread.sleep, still counts, so a sleeping worker is awaited up
			// to the budget.
			busy = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> !before.contains(t) && !t.isDaemon()
					&& t.isAlive() && t.getState() != Thread.State.WAITING);
		}
		// One last idle runs what the finishing threads posted after the previous pass.
		shadowOf(Looper.getMainLooper()).idle();
		// Only the most recent dialog is checked, so when one call opens two dialogs only the
		// second is printed.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog != shown) {
			shown = dialog;
			System.out.println("  dialog \"" + shadowOf(dialog).getTitle() + "\": " + shadowOf(dialog).getMessage());
		}
	}
}
