/*
 * Static entry point that holds the whole payment session. init stores the activity, app id, user
 * id and game callback and loads the channel list on a worker thread; add registers sub SDKs built
 * from those stored values; beginPay creates the current order, pushes its fields to every sub SDK
 * and opens PayelexMobileMall; beginCheck polls the server for that order. All results reach the
 * game on the main thread through handler, and because the fields are static, a second init or
 * beginPay replaces the earlier values for every caller.
 */
package com.calrolin.payment.v3.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.calrolin.payment.v3.android.sub.AbstractSubSDK;
import com.calrolin.payment.v3.android.sub.GooglePlay;
import com.calrolin.payment.v3.model.Channel;
import com.calrolin.payment.v3.model.ErrorMsg;
import com.calrolin.payment.v3.model.Order;
import com.calrolin.payment.v3.utils.ClassUtil;
import com.calrolin.payment.v3.utils.HttpUtils;
import com.calrolin.payment.v3.utils.L;
import com.calrolin.payment.v3.utils.Params;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付入口
 */
public class Payelex {
	/** 应用支付渠道接口地址 */
	private static final String CHANNEL_URL = "http://v3.pay.example/payment/mobilechannel";
	/** 订单状态接口地址 */
	private static final String CHECK_URL = "http://v3.pay.example/payment/mobilecheck";
	/** onInit的结果码 */
	public static final int INIT_SUCCESS = 100;
	public static final int INIT_FAILED = 101;
	/** add的子SDK代码 */
	public static final int GOOGLEPLAY = 21;
	/** 两次查询订单之间的等待 */
	private static final long CHECK_INTERVAL = 1000;

	public static boolean isTest = false;
	public static String phone = null;
	/** 0 不限, 1 横屏, 2 竖屏 */
	public static int screenSetting = 0;
	/** 不显示的渠道 */
	public static List<String> hiddenChannels = new ArrayList<String>();
	public static GooglePlay googleplay = null;

	/**
	 * Set by init and read later for resources and the country code, so add, getCountry and the
	 * error messages need init to have run first.
	 */
	private static Activity context = null;
	private static String appId = null;
	private static String uid = null;
	private static CallbackGame callback = null;
	/**
	 * Keys are the 0-based positions in the server's channel list, kept in that order.
	 */
	private static Map<Integer, Channel> channels = new LinkedHashMap<Integer, Channel>();
	/**
	 * Keyed by each sub SDK's channel code; adding the same SDK again replaces the earlier one.
	 */
	private static Map<String, AbstractSubSDK> subSDK = new LinkedHashMap<String, AbstractSubSDK>();
	/** 当前发起的订单 */
	private static Order order = null;
	/**
	 * Bound to the main looper, so every callback to the game runs on the main thread, whichever
	 * thread posts it.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * 初始化, 后台读取应用的支付渠道, 完成后在主线程回调onInit
	 */
	public static void init(Activity ctx, String appid, String userid, CallbackGame cb, boolean test) {
		context = ctx;
		appId = appid;
		uid = userid;
		callback = cb;
		isTest = test;
		// The fields are assigned before the thread starts, so the worker's reads of appId and
		// getCountry see them.
		new Thread() {
			public void run() {
				Params p = new Params();
				p.addParameter("app_key", appId);
				p.addParameter("country", getCountry());
				final boolean loaded = loadChannels(HttpUtils.getStringFromUrl(CHANNEL_URL + "?" + p.toUrl(), 10));
				handler.post(new Runnable() {
					public void run() {
						if (loaded) {
							callback.onInit(INIT_SUCCESS, null);
						} else {
							// The message text comes from the app's sys_network_timeout string and
							// is null when the app has no such resource.
							callback.onInit(INIT_FAILED, new ErrorMsg("404", ClassUtil.getResourceString(context, "sys_network_timeout"), 0));
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Returns false on no response or on JSON that is not an array of objects; the map is swapped
	 * in only after every entry parsed, so a failed load keeps the earlier channels.
	 */
	private static boolean loadChannels(String result) {
		if (result == null) {
			return false;
		}
		try {
			JSONArray list = new JSONArray(result);
			Map<Integer, Channel> loaded = new LinkedHashMap<Integer, Channel>();
			for (int i = 0; i < list.length(); i++) {
				loaded.put(i, new Channel(list.getJSONObject(i)));
			}
			channels = loaded;
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 加入子SDK, 目前支持 GOOGLEPLAY
	 */
	public static boolean add(int sdk) {
		if (sdk == GOOGLEPLAY) {
			// Built with the context and callback that init stored; before init both are null.
			googleplay = new GooglePlay(context, callback);
			subSDK.put(googleplay.getChannel().getChannel(), googleplay);
			return true;
		}
		return false;
	}

	/**
	 * 开始支付: 把订单信息交给各子SDK, 打开渠道列表
	 */
	public static void beginPay(Context ctx, int vamount, String description, String gross,
			String currency, String productId, String customData) {
		// Attributes go out before the order is built, so a gross that new BigDecimal cannot parse
		// throws after the sub SDKs and the new order already hold part of the values, and the
		// mall is not opened.
		for (AbstractSubSDK sdk : subSDK.values()) {
			sdk.setVamount(vamount);
			sdk.setDescription(description);
			sdk.setGross(gross);
			sdk.setCurrency(currency);
			sdk.setProductId(productId);
			sdk.setCustomData(customData);
		}
		order = new Order();
		order.setAmount(vamount);
		order.setAppId(appId);
		order.setUid(uid);
		order.setDescription(description);
		order.setGross(new BigDecimal(gross));
		order.setCurrency(currency);
		order.setProductId(productId);
		order.setCustomData(customData);
		order.setStatus(Order.Status.ORDER_CREATED);
		order.setTimestamp(System.currentTimeMillis());

		Intent intent = new Intent(ctx, PayelexMobileMall.class);
		intent.putExtra(AbstractSubSDK.VAMOUNT, vamount);
		intent.putExtra(AbstractSubSDK.DESCRIPTION, description);
		intent.putExtra(AbstractSubSDK.GROSS, gross);
		intent.putExtra(AbstractSubSDK.CURRENCY, currency);
		intent.putExtra(AbstractSubSDK.PRODUCTID, productId);
		intent.putExtra(AbstractSubSDK.CUSTOM, customData);
		ctx.startActivity(intent);
	}

	/**
	 * 等待delay毫秒后向服务器查询当前订单状态, 最多times次, 然后在主线程回调游戏:
	 * 已支付 onSuccess, 仍在处理 onPending, 失败或无应答 onFailed
	 */
	public static void beginCheck(final int times, final long delay) {
		// Captured now, so a later beginPay does not change which order this check reports on.
		final Order o = order;
		new Thread() {
			public void run() {
				Params p = new Params();
				p.addParameter("app_key", appId);
				p.addParameter("uid", uid);
				p.addParameter("product_id", o.getProductId());
				p.addParameter("custom_data", o.getCustomData());
				Order.Status status = null;
				try {
					Thread.sleep(delay);
					// Example: times 3 and delay 2000 query at about 2 s, 3 s and 4 s plus request
					// time, stopping early on any status other than CREATED or PENDING, including
					// the null of a failed request. With times 0 no query is made and the game
					// gets onFailed with the timeout message.
					for (int i = 0; i < times; i++) {
						if (i > 0) {
							Thread.sleep(CHECK_INTERVAL);
						}
						status = getStatus(HttpUtils.getStringFromUrl(CHECK_URL + "?" + p.toUrl(), 10));
						if (status != Order.Status.ORDER_CREATED && status != Order.Status.ORDER_PENDING) {
							break;
						}
					}
				} catch (InterruptedException e) {
					// On interrupt, the last status read is reported unchanged.
					e.printStackTrace();
				}
				final Order.Status s = status;
				handler.post(new Runnable() {
					public void run() {
						o.setLastUpdate(System.currentTimeMillis());
						L.d("Order check:" + s);
						if (s == Order.Status.ORDER_PAID) {
							o.setStatus(s);
							callback.onSuccess(o);
						} else if (s == Order.Status.ORDER_CREATED || s == Order.Status.ORDER_PENDING) {
							o.setStatus(Order.Status.ORDER_PENDING);
							callback.onPending(o);
						} else {
							o.setStatus(Order.Status.ORDER_FAILED);
							// A FAILED answer gives onFailed with no ErrorMsg; only a missing
							// answer carries the timeout message.
							callback.onFailed(o, s == null ? new ErrorMsg("404", ClassUtil.getResourceString(context, "sys_network_timeout"), 0) : null);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * 服务器应答 {"status":"ORDER_PAID"}, 无应答或无法识别时为null
	 */
	private static Order.Status getStatus(String result) {
		try {
			// A status name outside Order.Status, a missing key or JSON that will not parse all
			// throw and give null.
			return result == null ? null : Order.Status.valueOf(new JSONObject(result).getString("status"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 读取本机号码
	 */
	public static void setPhone(Context ctx) {
		TelephonyManager phoneMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// Stores an empty string when no number is available, so phone is null only until this
		// runs.
		phone = phoneMgr.getLine1Number() == null ? "" : phoneMgr.getLine1Number();
	}

	public static Map<Integer, Channel> getChannels() {
		return channels;
	}

	public static Map<String, AbstractSubSDK> getSubSDK() {
		return subSDK;
	}

	/**
	 * 当前发起的订单, 子SDK支付完成时补全
	 */
	public static Order getOrder() {
		return order;
	}

	public static String getAppId() {
		return appId;
	}

	public static String getUid() {
		return uid;
	}

	public static String getCountry() {
		// Country of the stored activity's current locale; it throws NullPointerException if init
		// has not run.
		return context.getResources().getConfiguration().locale.getCountry();
	}
}
