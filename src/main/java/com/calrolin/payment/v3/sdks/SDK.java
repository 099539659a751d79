/*
 * Starts third-party ad and tracking SDKs from keys in the app's manifest meta-data and forwards
 * activity lifecycle and conversion events to them. initAll loads the ApplicationInfo once into
 * the static info. It then starts each SDK only when its keys are present, enables Fiksu through
 * an "on" flag, and enables GA through a string resource. The Chartboost instance and the
 * MobileAppTracker are stored in static fields by their init methods. Later lifecycle and event
 * calls check those fields and do nothing for an SDK that was never started. Several methods cast
 * the Context to Activity, so callers must pass an Activity.
 */
package com.calrolin.payment.v3.sdks;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.chartboost.sdk.Chartboost;
import com.facebook.Settings;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.google.analytics.tracking.android.EasyTracker;
import com.mobileapptracker.MobileAppTracker;
import com.tapjoy.TapjoyConnect;
import com.calrolin.payment.v3.utils.ClassUtil;
import com.calrolin.payment.v3.utils.Cutil;
import com.calrolin.payment.v3.utils.L;

public class SDK {
	// meta-data flags:
	private static final String TAPJOY_APPID_KEY = "337_TAPJOY_APPID";
	private static final String TAPJOY_APPKEY_KEY = "337_TAPJOY_APPKEY";
	private static final String CHARTBOOST_APPID_KEY = "337_CHARTBOOST_APPID";
	private static final String CHARTBOOST_APPKEY_KEY = "337_CHARTBOOST_APPKEY";
	private static final String FACEBOOK_APPID_KEY = "337_FACEBOOK_APPID";
	private static final String HASOFFERS_APPID_KEY = "337_HASOFFERS_APPID";
	private static final String HASOFFERS_APPKEY_KEY = "337_HASOFFERS_APPKEY";
	private static final String FIKSU_ON = "337_FIKSU_ON";
	
	/**
	 * Cached after the first successful lookup and read by every meta-data helper.
	 */
	private static ApplicationInfo info = null;
	private static Context cont = null;

	/**
	 * Takes effect only if called before initHasoffers, which reads debug once when it sets up the
	 * tracker.
	 */
	public static void setDebugMode(boolean mode) {
		debug = mode;
	}

	public static void initAll(Context c) {
		initAll(c, false);
	}

	/**
	 * isUpdate picks trackUpdate over trackInstall for the tracker. If the package lookup fails,
	 * info stays null and a later call tries again.
	 */
	public static void initAll(Context c, boolean isUpdate) {
		if (info == null) {
			try {
				info = c.getPackageManager().getApplicationInfo(
						c.getPackageName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				return;
			}
		}
		if (info != null && info.metaData != null) {
			String tapjoy_appid = getStringFromMeta(TAPJOY_APPID_KEY);
			String tapjoy_key = getStringFromMeta(TAPJOY_APPKEY_KEY);
			if (!Cutil.checkNull(tapjoy_appid, tapjoy_key)) {
				initTapjoy(c, tapjoy_appid, tapjoy_key);
			}

			String chartboost_appid = getStringFromMeta(CHARTBOOST_APPID_KEY);
			String chartboost_key = getStringFromMeta(CHARTBOOST_APPKEY_KEY);
			if (!Cutil.checkNull(chartboost_appid, chartboost_key)) {
				initChartboost(c, chartboost_appid, chartboost_key);
			}

			// The id is read as an int, and 0 (also returned when the key is absent) becomes the
			// empty string. Example: meta value 12345 gives "12345".
			String facebook_appid = ""
					+ (getIntFromMeta(FACEBOOK_APPID_KEY) == 0 ? "" : (getIntFromMeta(FACEBOOK_APPID_KEY)));
			if (!Cutil.checkNull(facebook_appid)) {
				initFacebook(c, facebook_appid);
			}
			String hasoffers_appid = ""
					+ ((getIntFromMeta(HASOFFERS_APPID_KEY) == 0 ? "" : getIntFromMeta(HASOFFERS_APPID_KEY)));
			String hasoffers_key = getStringFromMeta(HASOFFERS_APPKEY_KEY);
			if (!Cutil.checkNull(hasoffers_appid, hasoffers_key)) {
				initHasoffers(c, hasoffers_appid, hasoffers_key, isUpdate);
			}

			if (isFiksuOn(c)) {
				initFiksu(c);
			}

			if (isGAon(c)) {
				initGA(c);
			}
		}
	}

	public static void initTapjoy(Context context, String appID, String secretKey) {
		TapjoyConnect.requestTapjoyConnect(context, appID, secretKey);
		L.d("Tapjoy init");
	}

	private static Chartboost cb = null;

	/**
	 * The context is cast to Activity. startSession runs on an AsyncTask background thread, and cb
	 * is kept so the lifecycle methods below can forward to it.
	 */
	public static void initChartboost(Context context, String appID, String secretKey) {
		cb = Chartboost.sharedChartboost();
		cb.onCreate((Activity) context, appID, secretKey, null);
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {
				cb.startSession();
				return null;
			}
		}.execute((Object[]) null);
		L.d("Chartboost init");
	}

	public static void initFacebook(Context context, String appID) {
		Settings.publishInstallAsync(context, appID);
		L.d("Facebook init");
	}

	private static MobileAppTracker mobileAppTracker = null;
	private static boolean debug = false;

	/**
	 * In debug mode duplicates are allowed. The referrer is the activity's calling package, which
	 * Android gives as null when the activity was not started for a result.
	 */
	public static void initHasoffers(Context context, String appID, String secretKey, boolean isUpdate) {
		mobileAppTracker = new MobileAppTracker(context, appID, secretKey);
		if (debug) {
			mobileAppTracker.setAllowDuplicates(true);
			mobileAppTracker.setDebugMode(true);
		}
		mobileAppTracker.setEventReferrer(((Activity) context).getCallingPackage());
		if (isUpdate) {
			mobileAppTracker.trackUpdate();
		} else {
			mobileAppTracker.trackInstall();
		}
		L.d("Hasoffers init");
	}

	public static void initFiksu(Context context) {
		FiksuTrackingManager.initialize(((Activity) context).getApplication());
		L.d("Fiksu init");
	}

	/**
	 * True only when the meta value is the string "on". A value of another type makes
	 * Bundle.getString return null, so it counts as off.
	 */
	private static boolean isFiksuOn(Context c) {
		if (info != null && info.metaData != null) {
			String fiksu_on = info.metaData.getString(FIKSU_ON);
			if(fiksu_on == null) return false;
			return fiksu_on.equals("on");
		}
		return false;
	}

	public static void initGA(Context context) {
		EasyTracker.getInstance().setContext(context);
		L.d("GA init");
	}

	/**
	 * GA counts as enabled when a string resource named ga_trackingId resolves through ClassUtil.
	 * The lookup is repeated on every call.
	 */
	private static boolean isGAon(Context context) {
		String gaid = ClassUtil.getResourceString(context, "ga_trackingId");
		return !Cutil.checkNull(gaid);
	}

	/**
	 * Meant for the activity's onStart. Chartboost is forwarded only if it was started, and GA
	 * only while its resource is present.
	 */
	public static void onStart(Context context) {
		if (cb != null)
			cb.onStart((Activity) context);
		if(isGAon(context)){
			EasyTracker.getInstance().activityStart((Activity) context);
		}
		L.d("OnStart");
	}

	public static void onStop(Context context) {
		if (cb != null)
			cb.onStop((Activity) context);
		if(isGAon(context)){
			EasyTracker.getInstance().activityStop((Activity) context);
		}
		L.d("OnStop");
	}

	public static void onDestroy(Context context) {
		if (cb != null)
			cb.onDestroy((Activity) context);
		L.d("onDestroy");
	}

	/**
	 * Returns false when Chartboost was never started, so the caller handles the back press
	 * itself.
	 */
	public static boolean onBackPressed() {
		return cb != null && cb.onBackPressed();
	}

	public static void registerAction(Context c){
		if(mobileAppTracker != null){
			mobileAppTracker.trackAction("registration");
		}
		
		if(isFiksuOn(c)){
			FiksuTrackingManager.uploadRegistrationEvent(c,"sampleuser");
		}
		L.d("register action");
	}
	
	/**
	 * The same price and currency go to the tracker and, when its flag is on, to Fiksu.
	 */
	public static void Purchases(Context c,String user,double price,String currency){
		if(mobileAppTracker != null){
			mobileAppTracker.trackAction("purchase", price, currency);
		}
		if(isFiksuOn(c)){
			FiksuTrackingManager.uploadPurchaseEvent(c,user,price,currency);
		}
		L.d("Purchases action");
	}
	
	public static MobileAppTracker getMobileAppTracker() {
		return mobileAppTracker;
	}

	/**
	 * info.metaData is not null-checked here, so callers must ensure it exists, as initAll does
	 * before calling this.
	 */
	private static String getStringFromMeta(String key) {
		if (info != null && info.metaData.containsKey(key)) {
			return info.metaData.getString(key);
		}
		return null;
	}

	/**
	 * Returns 0 both when the key is missing and when it is stored as 0. Bundle.getInt also gives
	 * 0 for a value of another type, so a string-typed id is treated as absent.
	 */
	private static int getIntFromMeta(String key) {
		if (info != null && info.metaData != null && info.metaData.containsKey(key)) {
			return info.metaData.getInt(key);
		}
		return 0;
	}
}
