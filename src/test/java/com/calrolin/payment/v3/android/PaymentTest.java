/*
 * Drives the payment screens through UnityAndroidBridge the way the game does. Billing is set up
 * first, then a buy starts PayelexMobileMall, and the tests check its channel list, the chosen
 * channel's page, dialog or callback, and what the game is told. Every bridge call is followed by
 * settle, so background threads and queued main-looper work finish before any assertion.
 * StandInServer answers the network calls, and a test can mark an order paid or stop the server to
 * make a step fail. Host clears Payelex's static hidden channels and sub-SDKs before each test, so
 * a test that changes them affects only itself.
 */
package com.calrolin.payment.v3.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.calrolin.payment.v3.android.sub.MM;
import com.calrolin.payment.v3.model.Channel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kings.sword.excalibur.Host;
import kings.sword.excalibur.R;
import kings.sword.excalibur.UnityAndroidBridge;

import mm.purchasesdk.Purchase;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/** Jobs 8, 9, 10 and 12: billing's init, the mall's channels, Google Play, web pages and MM. */
public class PaymentTest extends Host {
	private final UnityAndroidBridge bridge = UnityAndroidBridge.sharedInstance();

	/**
	 * Buys gem_10 at the given gross price for 100 units under order-1 and returns the mall the
	 * game asked for. Billing must already be set up; otherwise the game answers with an alert, as
	 * buyBeforeBillingIsReadyShowsWhy checks.
	 */
	private PayelexMobileMall buy(String gross) {
		bridge.unity2SdkBuy("gem_10", gross, "100", "order-1");
		settle();
		return shown(PayelexMobileMall.class);
	}

	private PayelexMobileMall readyAndBuy(String gross) {
		// Sets up billing for uid 42 with a colon-separated product list; the same uid later
		// appears in the mobilecheck URL and in StandInServer.markPaid.
		bridge.unity2SdkInitBilling("42", "gem_10:gem_50");
		settle();
		return buy(gross);
	}

	private static List<String> listed(PayelexMobileMall mall) {
		ListView list = (ListView) mall.findViewById(R.id.elex_pay_listview);
		List<String> names = new ArrayList<String>();
		// getCount includes footer views, so they are subtracted and only Channel rows are read,
		// in display order; row 0 is taken as the first channel, which assumes the list has no
		// header views.
		for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
			names.add(((Channel) list.getItemAtPosition(i)).getName());
		}
		return names;
	}

	private static void choose(PayelexMobileMall mall, String name) {
		// The name must appear in listed(mall); otherwise indexOf gives -1 and no real row is
		// clicked.
		shadowOf((ListView) mall.findViewById(R.id.elex_pay_listview)).performItemClick(listed(mall).indexOf(name));
		settle();
	}

	/** The views of that type on the screen, in order. */
	private static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
		// Depth-first with the parent before its children, so matches come out in layout order;
		// the root itself counts if it matches.
		if (type.isInstance(root)) found.add(type.cast(root));
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			views(((ViewGroup) root).getChildAt(i), type, found);
		}
		return found;
	}

	private static String page(PayelexMobileMall mall) {
		// Returns the HTML last given to the mall's webView through loadData; the tests search it
		// for the post target and the posted fields.
		return shadowOf(mall.webView).getLastLoadData().data;
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void initBillingMakesGooglePlayReadyAndBuyListsTheChannels() {
		// At a gross of 0.99 the mall lists three channels. At 9.99 the next test also sees
		// Prepaid card, so the list depends on the price.
		PayelexMobileMall mall = readyAndBuy("0.99");
		assertTrue(Payelex.googleplay.isInit());
		assertEquals("You are buying: 100 Red Diamond(0.99 USD)", ((TextView) mall.findViewById(R.id.payelexDes)).getText().toString());
		assertEquals(Arrays.asList("PayPal", "Wallet", "Google Play"), listed(mall));
	}

	@Test
	public void buyBeforeBillingIsReadyShowsWhy() throws Exception {
		bridge.unity2SdkBuy("gem_10", "0.99", "100", "order-1");
		settle();
		// The three alerts follow billing's three states: never set up, set up but still in
		// progress, and failed because StandInServer was down during init.
		assertEquals("Billing has not been set up yet.", alert());
		bridge.unity2SdkInitBilling("42", "gem_10");
		// Only the first queued main-thread task runs, so setup is still in progress when the next
		// buy arrives.
		shadowOf(Looper.getMainLooper()).runOneTask();
		bridge.unity2SdkBuy("gem_10", "0.99", "100", "order-1");
		settle();
		assertEquals("Billing is being set up, please try again in a moment.", alert());

		// Dropping the bridge singleton lets billing start from nothing, as in a new process. The
		// message object name is set again because the earlier call set it on the dropped
		// instance.
		forget(UnityAndroidBridge.class, "mBridge");
		UnityAndroidBridge.sharedInstance().unity2SdkSetMessageObjName("Game");
		StandInServer.stop();
		UnityAndroidBridge.sharedInstance().unity2SdkInitBilling("42", "gem_10");
		settle();
		// The server is restarted before the buy, so only the init ran without it.
		StandInServer.start();
		UnityAndroidBridge.sharedInstance().unity2SdkBuy("gem_10", "0.99", "100", "order-1");
		settle();
		assertEquals("Billing could not be set up.", alert());
	}

	@Test
	public void mallFiltersChannelsByCurrencyGrossAndHiddenChannels() {
		// Hidden channels are given by lowercase ids such as paypal and googleplay, not by their
		// display names.
		assertEquals(Arrays.asList("PayPal", "Prepaid card", "Wallet", "Google Play"), listed(readyAndBuy("9.99")));
		Payelex.hiddenChannels.addAll(Arrays.asList("paypal", "googleplay"));
		assertEquals(Arrays.asList("Prepaid card", "Wallet"), listed(buy("9.99")));
		Payelex.hiddenChannels.clear();
		// Calls Payelex directly with EUR instead of the USD the bridge path shows, and only
		// Google Play remains.
		Payelex.beginPay(game.get(), 100, "Red Diamond", "9.99", "EUR", "gem_10", "order-1");
		assertEquals(Arrays.asList("Google Play"), listed(shown(PayelexMobileMall.class)));
	}

	@Test
	public void googlePlayCancelsWhenUnpaidAndTellsTheGameWhenPaid() {
		PayelexMobileMall mall = readyAndBuy("0.99");
		choose(mall, "Google Play");
		// An unpaid purchase closes the mall and sends no purchase event to the MobileAppTracker
		// log tag.
		assertTrue(mall.isFinishing());
		assertTrue(printed().contains("Google Play stand-in: buying gem_10, unpaid"));
		assertTrue(ShadowLog.getLogsForTag("MobileAppTracker").stream().noneMatch(l -> l.msg.contains("purchase")));

		// This marks only the next purchase as paid. The second buy succeeds, and it is tracked
		// with its gross and currency as "trackAction purchase 0.99 USD".
		BillingClient.markNextPurchasePaid();
		choose(buy("0.99"), "Google Play");
		assertTrue(printed().contains("OnSdk2UnityDebug, unity2SdkBuy onSuccess"));
		assertTrue(ShadowLog.getLogsForTag("MobileAppTracker").stream().anyMatch(l -> l.msg.equals("trackAction purchase 0.99 USD")));
	}

	@Test
	public void webChannelsPostTheirPageWithTheChosenOptionOrToTheirProxy() {
		PayelexMobileMall mall = readyAndBuy("4.99");
		choose(mall, "Prepaid card");
		// The card form's views are searched from the root of the close button's view rather than
		// from the mall's own layout.
		View form = mall.findViewById(R.id.elex_pay_listinput_closebtn).getRootView();
		Spinner options = views(form, Spinner.class, new ArrayList<Spinner>()).get(0);
		// Takes whichever of the first two entries reads "Game card", so the test holds in either
		// order.
		int game = options.getAdapter().getItem(0).toString().equals("Game card") ? 0 : 1;
		options.setSelection(game);
		// Lets the spinner's selection reach its listener before the form is submitted.
		shadowOf(Looper.getMainLooper()).idle();
		List<Button> buttons = views(form, Button.class, new ArrayList<Button>());
		// The last button in layout order is the one that submits the form.
		buttons.get(buttons.size() - 1).performClick();
		// The card page posts over https with the chosen card_type and channel; Wallet instead
		// posts over http to the proxy host.
		assertTrue(page(mall).contains("post('https://v3.pay.example/payment/mobiledo', {"));
		assertTrue(page(mall).contains("\"card_type\":\"game\""));
		assertTrue(page(mall).contains("\"channel\":\"card\""));

		mall = buy("4.99");
		choose(mall, "Wallet");
		assertTrue(page(mall).contains("post('http://proxy.pay.example/payment/mobiledo', {"));
	}

	@Test
	public void pageCallbackAsksThePaymentServerAndTellsTheGame() throws Exception {
		bridge.unity2SdkInitBilling("42", "gem_10:gem_50");
		settle();
		bridge.unity2SdkBuy("gem_10", "0.99", "100", "order-1");
		settle();
		// showing leaves the lifecycle to the test, so the mall can be paused, stopped and
		// restarted while its page is open.
		ActivityController<PayelexMobileMall> screen = showing(PayelexMobileMall.class);
		PayelexMobileMall mall = screen.get();
		choose(mall, "PayPal");
		// Acts out leaving for another app and coming back; the webView must survive this.
		screen.pause().stop().restart().resume();
		assertFalse("the page outlives a visit to another app", shadowOf(mall.webView).wasDestroyCalled());
		StandInServer.markPaid("42", "order-1");
		// The page's JavaScript interface is registered under the name android; the test holds it
		// only as an Object, so call is invoked by reflection.
		Object android = shadowOf(mall.webView).getJavascriptInterface("android");
		// "callback" makes the mall query mobilecheck with the app key, uid, product and order.
		// Because order-1 was marked paid, the game then hears onSuccess.
		android.getClass().getMethod("call", String.class).invoke(android, "callback");
		settle();
		assertTrue(printed().contains("GET http://v3.pay.example/payment/mobilecheck?app_key=YOUR_337_APPID&uid=42&product_id=gem_10&custom_data=order-1"));
		assertTrue(printed().contains("OnSdk2UnityDebug, unity2SdkBuy onSuccess"));
		// Only destroying the activity destroys the webView.
		screen.pause().stop().destroy();
		assertTrue(shadowOf(mall.webView).wasDestroyCalled());
	}

	@Test
	public void onInitCodesAndBeginCheckAnswers() throws Exception {
		List<String> calls = new ArrayList<String>();
		// The recorder writes each call as name[args] and answers false to boolean methods.
		CallbackGame game = recorder(CallbackGame.class, calls);
		Payelex.init(this.game.get(), "app", "7", game, false);
		settle();
		Payelex.beginPay(this.game.get(), 1, "Red Diamond", "0.99", "USD", "gem_10", "check-1");
		// The same check gives three results in turn: onPending while check-1 is unpaid, onSuccess
		// with the server's ORDER_PAID JSON once it is marked paid, and onFailed once the server
		// is stopped.
		Payelex.beginCheck(2, 0);
		settle();
		StandInServer.markPaid("7", "check-1");
		Payelex.beginCheck(2, 0);
		settle();
		StandInServer.stop();
		Payelex.beginCheck(1, 0);
		settle();
		// This second init runs while the server is down and reports 101; the first init reported
		// 100 with a null second argument.
		Payelex.init(this.game.get(), "app", "7", game, false);
		settle();
		StandInServer.start();
		// Everything from the first "[" is cut off, so only method names are compared in order.
		assertEquals(Arrays.asList("onInit", "onPending", "onSuccess", "onFailed", "onInit"),
				calls.stream().map(c -> c.replaceAll("\\[.*", "")).collect(java.util.stream.Collectors.toList()));
		assertTrue(calls.get(0).startsWith("onInit[100, null]"));
		assertTrue(calls.get(4).startsWith("onInit[101, "));
		assertTrue(calls.get(2).contains("\"status\":\"ORDER_PAID\""));
	}

	@Test
	public void mmShowsInTheMallAndOrdersThroughItsSdk() {
		List<String> calls = new ArrayList<String>();
		MM mm = MM.getInstance();
		mm.setContext(game.get());
		mm.setCallback(recorder(CallbackGame.class, calls));
		// MM is set up with an app id and key, its paycode is bound to gem_10, and it is
		// registered under "MM", so the mall lists its channel just before Google Play.
		mm.init("300008", "MMKEY");
		mm.bindPaycode("30000800001", "gem_10");
		Payelex.getSubSDK().put("MM", mm);
		PayelexMobileMall mall = readyAndBuy("0.99");
		assertEquals(Arrays.asList("PayPal", "Wallet", "移动话费支付", "Google Play"), listed(mall));
		choose(mall, "移动话费支付");
		// The first MM order is unpaid: the mall closes and the callback hears onCancelled.
		// markNextOrderPaid makes the second order succeed with "channel":"MM" in its JSON.
		assertTrue(mall.isFinishing());
		Purchase.markNextOrderPaid();
		choose(buy("0.99"), "移动话费支付");
		assertEquals("onCancelled", calls.get(0));
		assertTrue(calls.get(1), calls.get(1).startsWith("onSuccess[{") && calls.get(1).contains("\"channel\":\"MM\""));

		// With the gross written as "0,99", ordering produces no callback, so the count stays at
		// the two above.
		mm.setGross("0,99");
		mm.order(game.get());
		settle();
		assertEquals("an order that can't be written charges nothing", 2, calls.size());
	}
}
