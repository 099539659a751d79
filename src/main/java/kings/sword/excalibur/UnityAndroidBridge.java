/*
 * Links Unity calls to the login and payment SDKs and reports results back with UnitySendMessage.
 * Messages go to the object named through unity2SdkSetMessageObjName. onActivityCreate sets up
 * tracking and login. unity2SdkInitBilling must run before unity2SdkBuy, which starts a purchase
 * only once mInitState is InitOk. SDK work and dialogs are posted to the main looper, and all
 * state lives in one lazily created instance.
 */
package kings.sword.excalibur;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.Settings;
import com.unity3d.player.UnityPlayer;
import com.calrolin.payment.v3.android.CallbackGame;
import com.calrolin.payment.v3.android.Payelex;
import com.calrolin.payment.v3.android.sub.GooglePlay;
import com.calrolin.payment.v3.android.user.Ulogin;
import com.calrolin.payment.v3.android.user.UserCallback;
import com.calrolin.payment.v3.model.ErrorMsg;
import com.calrolin.payment.v3.model.Order;
import com.calrolin.payment.v3.model.User;
import com.calrolin.payment.v3.sdks.SDK;

public class UnityAndroidBridge {
	/**
	 * Created on the first sharedInstance call and kept for the life of the process.
	 */
	private static UnityAndroidBridge mBridge = null;
	/**
	 * Filled on the first GetMetaData call and reused after that, even if the current activity
	 * changes.
	 */
	public static ApplicationInfo mApplicationInfo = null;
	/**
	 * This stays null until Unity calls unity2SdkSetMessageObjName, so any message sent before
	 * that has no target name.
	 */
	private String mUnityMessageObjectNameString = null;
	/**
	 * Set to true and never changed here, so every SendDebugMessage is forwarded to Unity.
	 */
	private Boolean mDebugBoolean = true;

	// -- init state ----------------------------------------------------------
    private final String RedDiamond = " Red Diamond";
    /**
     * Billing moves from NotInit to InitNow when unity2SdkInitBilling runs, then to InitOk or
     * InitFail.
     */
    private final int NotInit = 0;
    private final int InitFail = 1;
    private final int InitNow = 2;
    private final int InitOk = 3;
    
	private int mInitState = NotInit;
	
	private UnityAndroidBridge() {
		// Empty
	}

	public static UnityAndroidBridge sharedInstance() {
		if (mBridge == null) {
			mBridge = new UnityAndroidBridge();
		}
		return mBridge;
	}

	/**
	 * Returns the manifest meta-data value as a string. If the key is missing, get returns null
	 * and toString throws; the exception is caught, so the result is null.
	 */
	public static String GetMetaData(String AttributeName) {
		String s = null;
		try {
			if (mApplicationInfo == null) {
				PackageManager prm = UnityPlayer.currentActivity
						.getPackageManager();
				mApplicationInfo = prm.getApplicationInfo(
						UnityPlayer.currentActivity.getPackageName(),
						PackageManager.GET_META_DATA);
			}
			s = mApplicationInfo.metaData.get(AttributeName).toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	public Activity currActivity() {
		return UnityPlayer.currentActivity;
	}
	
	/**************************************/
	/******** UNITY2SDK API ***************/
	/**************************************/

	public void onActivityCreate() {

		SDK.setDebugMode(true);
		SDK.initAll(UnityPlayer.currentActivity);
		Settings.publishInstallAsync(UnityPlayer.currentActivity, "YOUR_FACEBOOK_APP_ID");		
		SDK.initHasoffers(UnityPlayer.currentActivity, "YOUR_HASOFFERS_ADVERTISER_ID", "YOUR_HASOFFERS_CONVERSION_KEY", false);
		SDK.registerAction(UnityPlayer.currentActivity);

		// Login setup is posted to the main thread, so it runs after the current call returns.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				Ulogin.init(
						currActivity(),
						new UserCallback() {

							@Override
							public void onLoginSuccess(User user) {

								SendDebugMessage("Login success");
								loginSuccess(user);
							}

							@Override
							public void onLoginFailed(ErrorMsg message) {
								// The error text is appended directly after "Login failed", with
								// no separator.
								SendDebugMessage("Login failed"+message.getMessage());
								Sdk2UnityMessage(BridgeUtill.SDK2UNITYLOGINFAIL_STRING, "");
							}

							@Override
							public void onRegisterSuccess(User user) {

								// A fresh registration is reported to Unity as a login
								SendDebugMessage("register success");
								loginSuccess(user);
							}

							// Register failures, logouts, init finish and profile edits send
							// nothing to Unity.
							@Override
							public void onRegisterFailed(ErrorMsg message) {
							}

							@Override
							public void onLogout(User user) {
							}

							@Override
							public void onLoginCancel() {
								SendDebugMessage("User cancel");
								Sdk2UnityMessage(BridgeUtill.SDK2UNITYLOGINFAIL_STRING, "");
							}

							@Override
							public void onInitFinish() {
							}

							@Override
							public void onEditUserInfo(User user) {
							}

							@Override
							public void onCheckUser(boolean logined) {
								// If no user is logged in, the login screen opens at once.
								if (!logined) {
									Ulogin.goLogin();
								}
							}
						});

			}
		});

	}

	public void unity2SdkSetMessageObjName(String gameObjectName) {
		mUnityMessageObjectNameString = gameObjectName;
	}

	/**
	 * Nothing is initialised here; Unity just gets onSdkInitFinish right away.
	 */
	public void unity2SdkInit() {
		SendDebugMessage("Call unity2SdkInit success");
		Sdk2UnityMessage(BridgeUtill.SDK2UNITYINITSUCCESS_STRING, "");
	}

	/**
	 * If a user is already logged in, the success message is sent again without showing any login
	 * screen.
	 */
	public void unity2SdkLogin() {

		// while logined user do not go login interface again
		if (Ulogin.getCurrentLoginUser() != null) {
			loginSuccess(Ulogin.getCurrentLoginUser());
		} else {
			// While login button do show login interface or register
			Ulogin.goLogin();
		}

	}

	public void unity2SdkLogout() {
		// When no user is logged in, Unity gets no reply.
		if( Ulogin.isLogin() ) {
			Log.v("unity2SdkLogout + ++ ++++++","Is Login Called Ulogin.logout(); ");
			Ulogin.logout();
			SendDebugMessage("Logout success");
			Sdk2UnityMessage(BridgeUtill.SDK2UNITYLOGOUTSUCCESS_STRING, "");
		}
	}

	/**
	 * productIdList holds ids joined by ':'. For example, "gem_100:gem_500" binds two SKUs, each
	 * mapped to itself.
	 */
	public void unity2SdkInitBilling( final String uid, final String productIdList ) {
		SendDebugMessage("Call unity2SdkInitBilling success");
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Set before Payelex.init, so a purchase attempted during init shows the init_now
				// alert.
				mInitState = InitNow;
				// The app id comes from manifest meta-data "AppId", and is null if that entry is
				// absent.
				Payelex.init(UnityPlayer.currentActivity,GetMetaData("AppId"),uid, new CallbackGame() {
					@Override
					public boolean onSuccess(Order order) {
						SendDebugMessage("unity2SdkBuy onSuccess ;Order:"+order);
						// The purchase is reported with the order uid, gross converted to double,
						// and the order currency.
						SDK.Purchases(UnityPlayer.currentActivity, order.getUid(), order.getGross().doubleValue(), order.getCurrency());
						return false;
					}
					@Override
					public boolean onPending(Order order) {
						SendDebugMessage("unity2SdkBuy onPending Order:"+order);
						return false;
					}
					@Override
					public boolean onInit(int code, ErrorMsg msg) {
						if(code == Payelex.INIT_SUCCESS) {
							// If this returns false, or the code is neither INIT_SUCCESS nor
							// INIT_FAILED, the state stays InitNow.
							if( Payelex.add(Payelex.GOOGLEPLAY) ) {
								// product ids arrive joined with ':'
								String[] arr = productIdList.split(":");
								for(int i = 0; i < arr.length; i++ ) {
									// The same string is passed as both arguments, so each product
									// id is bound to itself.
									Payelex.googleplay.bindSKU(arr[i], arr[i]);
								}
								Payelex.googleplay.init(new GooglePlay.initGooglePlayListener() {
																	
									@Override
									public void initSuccess() {
										// This is the only place that makes purchases possible.
										mInitState = InitOk;
										SendDebugMessage("Call unity2SdkInit success");
									}
									
									@Override
									public void initFailed(String msg) {
										mInitState = InitFail;
										SendDebugMessage("Call unity2SdkInit initFailed");
									}
								});
							}
						} else if( code == Payelex.INIT_FAILED ) {
							// An init failure reported by Payelex also blocks purchases.
							mInitState = InitFail;
						}
						return false;
					}
					@Override
					public boolean onFailed(Order order, ErrorMsg msg) {
						
						return false;
					}
					@Override
					public boolean onCancelled() {
						
						return false;
					}
					
					
				}, false);
				
			}
		});
	}

	/**
	 * redcount is placed in front of the localized red_diamond text to form the item label. For
	 * example, "100" gives "100" followed by that text. The currency is always "USD".
	 */
	public void unity2SdkBuy(final String pid, final String gross, final String redcount, final String customData) {
		SendDebugMessage("Call unity2SdkBuy success");
		Context ctx = UnityPlayer.currentActivity;
		// init process is fail or not init 
		switch( mInitState ) {
			case NotInit:
				ShowAlertDialog(ctx.getString(R.string.alert_title), ctx.getString(R.string.init_not));
				return ;
			case InitFail:
				ShowAlertDialog(ctx.getString(R.string.alert_title), ctx.getString(R.string.init_fail));
				return ;
			case InitNow:
				ShowAlertDialog(ctx.getString(R.string.alert_title), ctx.getString(R.string.init_now));
				return ;
			// InitOk falls through to the payment below.
			default:
		}
		
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				Context ctx = UnityPlayer.currentActivity;
				Payelex.beginPay(ctx, 1, redcount + ctx.getString(R.string.red_diamond), gross, "USD", pid, customData);
			}
		});
	}
	
	/**************************************/
	/******** PRIVATE METHOD **************/
	/**************************************/

	private void loginSuccess(User user) {
		// Unity receives "uid=loginkey". For example, uid "42" and key "abc" give "42=abc", so the
		// Unity side must split at the '='.
		String uidString = user.getUid();
		String loginKeyString = user.getLoginkey();
		Sdk2UnityMessage(BridgeUtill.SDK2UNITYLOGINSUCCESS_STRING, uidString + "=" + loginKeyString);
    }

    private void SendDebugMessage(String message) {
		if (mDebugBoolean) {
			// Debug text goes through the same null-named object as all other messages until a
			// name is set.
			Sdk2UnityMessage( BridgeUtill.SDK2UNITYDEBUG_STRING, message);
		}
	}

	private void Sdk2UnityMessage(String functionName, String message) {
		UnityPlayer.UnitySendMessage(mUnityMessageObjectNameString, functionName, message);
	}
	
	private void ShowAlertDialog(final String title,final String message) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The dialog is built on the main thread for the current activity. The OK button
				// has a null listener, so it only closes the dialog, and ""+message shows a null
				// message as the text "null".
				new AlertDialog.Builder(UnityPlayer.currentActivity)
				.setTitle(title)
				.setMessage(""+message)
				.setPositiveButton(R.string.user_ok, null)
				.create().show();
			}
		});
	}
}
