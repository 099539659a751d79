/*
 * Checks that XA's log, action and update calls turn into requests recorded in
 * StandInServer.analytics, in call order. It also checks that calls lacking ids or events return
 * null and send nothing. Each test clears the recorded list first because it is static and shared
 * between tests.
 */
package com.calrolin.payment.v3.android.xa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calrolin.payment.v3.model.UserEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import kings.sword.excalibur.Host;

import org.junit.Test;

import standin.StandInServer;

/** Job 13: XA's calls reach the analytics servers; its argument checks send nothing. */
public class XATest extends Host {

	@Test
	public void logActionAndUpdateReachTheAnalyticsServers() {
		StandInServer.analytics.clear();
		// set supplies the app id and uid that log posts as appid and uid.
		XA.set("app", "7");
		// log posts its fields as a form with json_var URL-encoded, and returns "ok".
		assertEquals("ok", XA.log("open", "{\"level\":1}"));
		XA.action("web337", "7", "visit", "home");
		XA.action("web337", "7", new UserEvent("quit"));
		// Events are numbered action0, action1 and so on. An event built with a number puts it
		// third and leaves the second field empty, as in win,,1700.
		XA.action("web337", "7", Arrays.asList(new UserEvent("buy", "5"), new UserEvent("win", 1700)));
		// A timestamp argument is sent first, as timestamp=1800, before the actions.
		XA.action("web337", "7", Arrays.asList(new UserEvent("buy", "5")), 1800);
		XA.update("web337", "7", "equip", "mobile");
		assertEquals(Arrays.asList(
				"POST http://analytics.example/ appid=app&uid=7&event=open&json_var=%7B%22level%22%3A1%7D",
				"GET http://tracking.example/v4/web337/7?action0=visit,home",
				"GET http://tracking.example/v4/web337/7?action0=quit",
				"GET http://tracking.example/v4/web337/7?action0=buy,5&action1=win,,1700",
				"GET http://tracking.example/v4/web337/7?timestamp=1800&action0=buy,5",
				"GET http://tracking.example/v4/web337/7?update0=equip,mobile"), StandInServer.analytics);
	}

	@Test
	public void missingIdsOrEventsSendNothing() {
		StandInServer.analytics.clear();
		// Only the app id is set and the JSON is empty, and log returns null.
		XA.setAppid("app");
		assertNull(XA.log("open", ""));
		assertNull(XA.action(null, "7", "visit", ""));
		assertNull(XA.action("web337", "7", new ArrayList<UserEvent>()));
		assertNull(XA.action("web337", null, Collections.<UserEvent>emptyList(), 1800));
		assertEquals(0, StandInServer.analytics.size());
	}
}
