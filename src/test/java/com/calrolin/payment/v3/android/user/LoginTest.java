/*
 * Exercises UserLoginPage and Ulogin's static calls against StandInServer. The tests cover
 * registration, password login, empty fields, logout, the forgotten-password mail, checking the
 * cached user on the next start, and direct calls that answer through a callback. register makes a
 * fresh username on each call and leaves that user logged in. Messages to Unity are read back with
 * Host.unity in the order the game sent them.
 */
package com.calrolin.payment.v3.android.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.calrolin.payment.v3.model.User;
import com.calrolin.payment.v3.utils.Cutil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kings.sword.excalibur.ArthurEnUnityPlayerActivity;
import kings.sword.excalibur.Host;
import kings.sword.excalibur.R;
import kings.sword.excalibur.UnityAndroidBridge;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 to 7 and 11: the login screen, the account server and Ulogin's public calls. */
public class LoginTest extends Host {
	/**
	 * Static because JUnit makes one test object per test, so the counter keeps rising across
	 * tests and every registration in a run gets an unused name.
	 */
	private static int accounts = 0;
	private final UnityAndroidBridge bridge = UnityAndroidBridge.sharedInstance();

	private UserLoginPage openLogin() {
		bridge.unity2SdkLogin();
		return shown(UserLoginPage.class);
	}

	private static void fill(Activity page, int id, String text) {
		((EditText) page.findViewById(id)).setText(text);
	}

	private static void press(Activity page, int id) {
		page.findViewById(id).performClick();
		settle();
	}

	/** Registers a new account on the screen, as a user would; it ends logged in. */
	private String register(String password) {
		String name = "arthur" + (++accounts);
		UserLoginPage page = openLogin();
		press(page, R.id.elex_337_registerbtn);
		fill(page, R.id.elex_337_username, name);
		fill(page, R.id.elex_337_email, name + "@camelot.example");
		fill(page, R.id.elex_337_password, password);
		press(page, R.id.elex_337_submitbtn);
		// A finishing page shows the registration succeeded and closed the screen.
		assertTrue(page.isFinishing());
		return name;
	}

	private static String uidAndKey() {
		return "onLoginFinish(" + Ulogin.getCurrentLoginUser().getUid() + "=" + Ulogin.getCurrentLoginUser().getLoginkey() + ")";
	}

	@Test
	public void registeringLogsInAndTellsUnity() {
		String name = register("excalibur");
		// Unity heard exactly one login, carrying the uid and login key joined by "=".
		assertEquals(Arrays.asList(uidAndKey()), unity());

		bridge.unity2SdkLogout();
		UserLoginPage page = openLogin();
		press(page, R.id.elex_337_registerbtn);
		fill(page, R.id.elex_337_username, name);
		fill(page, R.id.elex_337_email, "other@camelot.example");
		fill(page, R.id.elex_337_password, "another");
		press(page, R.id.elex_337_submitbtn);
		// A taken username raises a toast and keeps the page open.
		assertEquals("This username is taken", ShadowToast.getTextOfLatestToast());
		assertFalse(page.isFinishing());
	}

	@Test
	public void loginScreenLetsOnlyTheRightPasswordIn() {
		String name = register("excalibur");
		bridge.unity2SdkLogout();
		UserLoginPage page = openLogin();
		// After logout the screen is prefilled with the last username.
		assertEquals(name, ((EditText) page.findViewById(R.id.elex_337_username)).getText().toString());

		fill(page, R.id.elex_337_password, "caliburn");
		press(page, R.id.elex_337_loginbtn);
		assertEquals("Username or password is wrong.", ShadowToast.getTextOfLatestToast());
		assertFalse(page.isFinishing());
		fill(page, R.id.elex_337_password, "excalibur");
		press(page, R.id.elex_337_loginbtn);
		assertTrue(page.isFinishing());
		// Registration and login are both POSTs with their fields in the body, and the next check
		// rules out a query string on either path.
		assertTrue(printed().contains("POST https://api.account.example/user/register username=" + name + "&email="));
		assertTrue(printed().contains("POST https://web.account.example/user/mobilelogin username=" + name + "&password=excalibur"));
		assertFalse("no password in a URL", printed().contains("register?") || printed().contains("mobilelogin?"));
		assertEquals(Arrays.asList(uidAndKey(), "OnSdk2UnityLogout()", "onCancelLogin()", uidAndKey()), unity());
	}

	@Test
	public void emptyFieldIsRefusedOnTheScreenAndBackCancels() {
		UserLoginPage page = openLogin();
		fill(page, R.id.elex_337_username, "arthur");
		// A password of a single space counts as empty, so the screen refuses it without
		// contacting the server.
		fill(page, R.id.elex_337_password, " ");
		press(page, R.id.elex_337_loginbtn);
		assertEquals("Please fill in every field.", ShadowToast.getTextOfLatestToast());
		assertFalse(printed().contains("mobilelogin"));
		// Back closes the screen and tells Unity onCancelLogin.
		page.onBackPressed();
		assertTrue(page.isFinishing());
		assertEquals(Arrays.asList("onCancelLogin()"), unity());
		// checkNull is true for arguments that include a null and false for "arthur" alone.
		assertTrue(Cutil.checkNull("arthur", null) && !Cutil.checkNull("arthur"));
	}

	@Test
	public void loginWhenLoggedInAnswersAtOnceAndLogoutOnlyWhenLoggedIn() {
		register("excalibur");
		String loggedIn = uidAndKey();
		// A login while already logged in answers at once with the same uid and key and opens no
		// screen; the second logout sends nothing because no one is logged in.
		bridge.unity2SdkLogin();
		bridge.unity2SdkLogout();
		bridge.unity2SdkLogout();
		assertEquals(Arrays.asList(loggedIn, loggedIn, "OnSdk2UnityLogout()"), unity());
	}

	@Test
	public void forgottenPasswordAsksTheAccountServerToMailIt() {
		String name = register("excalibur");
		bridge.unity2SdkLogout();
		UserLoginPage page = openLogin();
		// The forgotten-password button posts the username to ajaxSendGetPassEmail, and
		// StandInServer prints a mail to the registered address.
		press(page, R.id.elex_337_getpassbtn);
		assertTrue(printed().contains("POST http://web.account.example/user/ajaxSendGetPassEmail username=" + name));
		assertTrue(printed().contains("password mail to " + name + "@camelot.example"));
	}

	@Test
	public void nextStartChecksTheCachedUserWithTheServer() throws Exception {
		register("excalibur");
		String loggedIn = uidAndKey();
		// Dropping the bridge and relaunching acts as a new start: the cached user is checked
		// through mobileucheck and stays logged in, so a later login answers with the same uid and
		// key.
		forget(UnityAndroidBridge.class, "mBridge");
		launch(ArthurEnUnityPlayerActivity.class);
		assertTrue(printed().contains("/user/mobileucheck?uid="));
		assertTrue(Ulogin.isLogin());
		UnityAndroidBridge.sharedInstance().unity2SdkLogin();
		assertEquals(loggedIn, unity().get(unity().size() - 1));

		// The cached user is stored in shared preferences under "currentloginuser" plus the
		// package name. After its login key is replaced with "stale", the check at the next start
		// fails and no one is logged in.
		SharedPreferences cache = game.get().getSharedPreferences("com.elextech.payment.v3.login", 0);
		String key = "currentloginuser" + game.get().getPackageName();
		cache.edit().putString(key, cache.getString(key, null).replace(Ulogin.getCurrentLoginUser().getLoginkey(), "stale")).commit();
		forget(UnityAndroidBridge.class, "mBridge");
		launch(ArthurEnUnityPlayerActivity.class);
		assertFalse(Ulogin.isLogin());
	}

	@Test
	public void publicCallsAnswerThroughTheCallback() {
		String name = register("excalibur");
		List<String> calls = new ArrayList<String>();
		// Results come back on background threads, so each call below is followed by settle before
		// the recorded calls are read.
		Ulogin.init(game.get(), recorder(UserCallback.class, calls));
		settle();
		assertTrue(Ulogin.login(name, "excalibur"));
		settle();
		User user = Ulogin.getCurrentLoginUser();
		// The User rebuilt from JSON is the one edited, so user keeps its old nickname when
		// checkUser runs.
		User edited = User.getByJsonStr(user.toJsonStr());
		edited.setNickname("Wart");
		assertTrue(Ulogin.edit(edited));
		settle();
		Ulogin.checkUser(user);
		settle();
		// checkUser refreshes the current user from the server, which returns the edited nickname.
		assertEquals("the server kept the edit", "Wart", Ulogin.getCurrentLoginUser().getNickname());
		assertEquals(Arrays.asList("onInitFinish", "onLoginSuccess", "onEditUserInfo", "onCheckUser"),
				calls.subList(0, 4).stream().map(c -> c.replaceAll("\\[.*", "")).collect(Collectors.toList()));
		assertEquals("onCheckUser[true]", calls.get(3));

		List<String> checked = new ArrayList<String>();
		// The listener form answers each check separately; the stale login key gives false and
		// logs the user out.
		Ulogin.checkUser(user, recorder(Ulogin.CheckUserListener.class, checked));
		settle();
		user.setLoginkey("stale");
		Ulogin.checkUser(user, recorder(Ulogin.CheckUserListener.class, checked));
		settle();
		assertEquals(Arrays.asList("onCheckUser[true]", "onCheckUser[false]"), checked);
		assertFalse(Ulogin.isLogin());
	}

	@Test
	public void userJsonMissingAKeyIsNoUserAndEmailIsMaskedAtAnyLength() {
		// JSON missing required keys, or not an object at all, yields null rather than a partial
		// User.
		assertNull(User.getByJsonStr("{\"uid\":\"1\",\"username\":\"arthur\"}"));
		assertNull(User.getByJsonStr("false"));

		User user = new User();
		user.setEmailverify("1");
		// Masking keeps the first and last letters of the part before @ around three stars: a
		// two-letter name keeps both letters, and a one-letter name keeps its only letter.
		for (String[] shown : new String[][] { { "arthur@camelot.example", "a***r@camelot.example" },
				{ "ab@camelot.example", "a***b@camelot.example" }, { "a@camelot.example", "a***@camelot.example" } }) {
			user.setEmail(shown[0]);
			assertEquals(shown[1], user.getStringEmail());
		}
	}
}
