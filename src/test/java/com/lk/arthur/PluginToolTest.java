/*
 * Calls PluginTool the way Unity does, on the game Host starts. The tests cover Init, which joins
 * font pieces onto external storage and sets a result code, and the step-by-step data copy, where
 * BeginCopyDataFile returns a count and each CopyAFile copies the next file. They also cover the
 * service that broadcasts the time, and the device calls for vibration, the screen lock, APK
 * install and the MAC address. Alerts for failure codes appear only after the main looper runs.
 */
package com.lk.arthur;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import kings.sword.excalibur.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

/** Jobs 15 to 18: PluginTool, as Unity calls it. */
public class PluginToolTest extends Host {
	private final PluginTool tool = new PluginTool();
	private final File sdcard = Environment.getExternalStorageDirectory();

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void initJoinsTheFontPiecesIntoExternalStorage() throws Exception {
		// Host mounts storage with ample space, so Init succeeds with result code 0.
		assertTrue(tool.Init());
		assertEquals(0, tool.GetFontResult());
		ByteArrayOutputStream pieces = new ByteArrayOutputStream();
		// The font ships as seven asset pieces, msyh0 to msyh6; the joined file must equal them
		// concatenated in order.
		for (int i = 0; i < 7; i++) {
			pieces.write(Files.readAllBytes(Paths.get("src/main/assets/msyh" + i)));
		}
		assertArrayEquals(pieces.toByteArray(), Files.readAllBytes(new File(sdcard, "lkmobile/msyh").toPath()));
	}

	@Test
	public void checkFontCodesShowTheirMessage() {
		// With storage unmounted, Init fails with code 1, and once the looper runs, an alert shows
		// that code's built-in message.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertFalse(tool.Init());
		assertEquals(1, tool.GetFontResult());
		settle();
		assertEquals("SD卡无法访问，游戏将退出!", alert());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Storage is mounted but only 1000 of 65536 blocks are available, so Init fails with code
		// 5; SetInfoString replaced the message shown for that code.
		ShadowStatFs.registerStats(sdcard, 65536, 1000, 1000);
		tool.SetInfoString(5, "20 MB must be free");
		assertFalse(tool.Init());
		assertEquals(5, tool.GetFontResult());
		settle();
		assertEquals("20 MB must be free", alert());
	}

	@Test
	public void copyJoinsSplitFilesAndCopiesPlainOnes() throws Exception {
		assertTrue(tool.Init());
		assertTrue(tool.DataExist("gamedata") && tool.FileExist("gamedata/files.txt"));
		assertFalse(tool.DataExist("nothing") || tool.FileExist("gamedata/nothing.txt"));
		String dest = sdcard + "/lkmobile/";
		// BeginCopyDataFile gives 4 for gamedata and creates its directory. The two CopyAFile
		// results, 3 for the joined level.dat and 1 for readme.txt, add up to that 4.
		assertEquals(4, tool.BeginCopyDataFile("gamedata", dest));
		assertTrue(new File(dest, "gamedata").isDirectory());
		assertEquals(3, tool.CopyAFile(dest));
		assertEquals("level one;level two;level three\n", new String(Files.readAllBytes(Paths.get(dest, "gamedata/level.dat"))));
		assertEquals(1, tool.CopyAFile(dest));
		assertEquals("Sample game data that Unity packs into the APK.\n", new String(Files.readAllBytes(Paths.get(dest, "gamedata/readme.txt"))));
		tool.EndCopyDataFile();
		// After EndCopyDataFile, a new copy can begin and counts the full list again.
		assertEquals("a second copy after the first has ended", 4, tool.BeginCopyDataFile("gamedata", dest));
	}

	@Test
	public void copyJoinsManyChunksInOrderAndReportsFailures() throws Exception {
		assertTrue(tool.Init());
		String dest = sdcard + "/lkmobile/";
		// Making a directory at notes.txt's destination path makes that plain copy fail with -1.
		assertTrue(new File(dest, "mapdata/notes.txt").mkdirs());
		assertEquals(13, tool.BeginCopyDataFile("mapdata", dest));
		assertEquals(11, tool.CopyAFile(dest));
		// The eleven chunks are joined in numeric order, 0 to 10, not string order, in which 10
		// would follow 1.
		assertEquals("0,1,2,3,4,5,6,7,8,9,10,", new String(Files.readAllBytes(Paths.get(dest, "mapdata/map.dat"))));
		assertEquals("a plain file whose destination can't be written", -1, tool.CopyAFile(dest));
		assertEquals("a listed chunk that isn't there", -1, tool.CopyAFile(dest));
	}

	@Test
	public void createServiceBroadcastsTheTimeToTheReceiver() throws Exception {
		// CreateService only records the start intent; the test builds and starts CheckSerivice
		// itself from that intent.
		tool.CreateService();
		Intent started = shadowOf(game.get()).getNextStartedService();
		assertEquals(CheckSerivice.class.getName(), started.getComponent().getClassName());
		ServiceController<CheckSerivice> service = Robolectric.buildService(CheckSerivice.class, started).create().startCommand(0, 1);
		long before = System.currentTimeMillis();
		// Gives the worker thread time to broadcast before the looper delivers what it sent.
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		// mWorking is the broadcasting thread, and destroy must end it within the two-second join.
		Thread worker = service.get().mWorking;
		service.destroy();
		worker.join(2000);
		assertFalse("destroy ends the broadcasts", worker.isAlive());
		// A service destroyed without ever receiving a start command must not fail.
		Robolectric.buildService(CheckSerivice.class).create().destroy();
		// substring(12) drops the 12-character prefix "get message ", and the remaining time must
		// not be earlier than the moment the service started.
		assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(
				l -> l.msg.startsWith("get message ") && Long.parseLong(l.msg.substring(12)) >= before));
	}

	@Test
	public void deviceCalls() {
		assertTrue(tool.Init());
		Activity activity = game.get();
		// IsLinekong turns true once a package named com.lk.arthur is installed.
		assertFalse(tool.IsLinekong());
		PackageInfo linekong = new PackageInfo();
		linekong.packageName = "com.lk.arthur";
		shadowOf(activity.getPackageManager()).installPackage(linekong);
		assertTrue(tool.IsLinekong());

		assertTrue(tool.HasViberator());
		tool.HitHard();
		// HitHard vibrates with the pattern {0, 80}.
		assertArrayEquals(new long[] { 0, 80 }, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());

		tool.EnableLockScreen();
		// EnableLockScreen sets FLAG_KEEP_SCREEN_ON on the activity's window.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		tool.InstallApk(sdcard + "/update.apk");
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(sdcard + "/update.apk", install.getData().getPath());

		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("02:1a:11:f0:aa:bb");
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		// The MAC address is returned without colons and in upper case.
		assertEquals("021A11F0AABB", tool.GetMacAddress());
	}
}
