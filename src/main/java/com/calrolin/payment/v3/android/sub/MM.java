/*
 * A process-wide singleton payment channel built on the Purchase SDK. Callers set a context and a
 * CallbackGame, bind each product id to a paycode, call init with the app id and key, then fill
 * the purchase attributes and call order. order builds an Order from those attributes, starts the
 * SDK purchase for the paycode of the current product, and saves the order as JSON in
 * SharedPreferences under "MM" plus the trade id. When billing finishes, the listener reloads that
 * order by its TradeID and reports success or cancellation to the static callback. The context
 * must be set before init or order, because the SDK init and the order store both use it.
 */
package com.calrolin.payment.v3.android.sub;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.calrolin.payment.v3.android.CallbackGame;
import com.calrolin.payment.v3.android.Payelex;
import com.calrolin.payment.v3.model.Channel;
import com.calrolin.payment.v3.model.Order;
import com.calrolin.payment.v3.utils.L;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

/**
 * 咪咕业务
 */
public class MM extends AbstractSubSDK {
	/** 应用Id */
	private static final String APPID = "APPID";
	/** 应用下发key */
	private static final String APPKEY = "APPKEY";
	/** 计费实例 */
	public static Purchase purchase = null;
	/** 支付最终结果回调*/
	private static CallbackGame fatherCallback = null;
	/** 当前上下文 */
	private static Context context = null;
	/** 自身指向 */
	private static MM me = null;
	/** 计费代码表*/
	private Map<String,String> paycodes=null;
	/** 控制外部开关*/
	private boolean show = true;
	/** 发起计费的Activity*/
	private Activity father = null;
	
	/**
	 * An init result equal to this code makes onInitFinish call close(), so needShow stops
	 * offering the channel.
	 */
	private static final int ERROR_CODE_UNSUPPORT = 111;

	/**
	 * Private so instances come only from getInstance; it also stores the SDK's shared instance in
	 * the static purchase field.
	 */
	private MM() {
		paycodes = new HashMap<String, String>();
		purchase = Purchase.getInstance();
	}

	/**
	 * The first call creates the instance; every later call returns that same object and its
	 * paycode table.
	 */
	public static MM getInstance() {
		if (me == null) {
			me = new MM();
		}
		return me;
	}

	/**
	 * 设置来自外部的回调
	 */
	public void setCallback(CallbackGame callback) {
		fatherCallback = callback;
	}

	public void setContext(Context ctx) {
		context = ctx;
	}

	/**
	 * 初始化咪咕
	 * 
	 * @param appid
	 *            应用Id
	 * @param appkey
	 *            应用下发key
	 */
	public void init(String appid, String appkey) {
		// isInit depends on APPID and APPKEY being stored, and they are stored only if
		// purchase.init does not throw, so a failed init can be retried by calling init again; a
		// setAppInfo failure is only printed, and init is still attempted.
		if (!isInit()) {
			try {
				purchase.setAppInfo(appid, appkey);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				purchase.init(context, IAPListener);
				setAttribute(APPID, appid);
				setAttribute(APPKEY, appkey);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void order(Activity fa) {
		// Kept so onBillingFinish can finish the activity that started the purchase.
		father=fa;
		L.d("MM order:"+paycodes.get(getAttribute(PRODUCTID)));
		try {
			Order o = new Order();
			// Each parse needs its attribute set: without setVamount, Integer.parseInt(null)
			// throws, and a gross of "abc" fails parseDouble, while "9.99" becomes BigDecimal
			// 9.99. Any exception here is printed and swallowed, so the caller gets no callback.
			o.setAmount(Integer.parseInt(getAttribute(VAMOUNT)));
			o.setAppId(Payelex.getAppId());
			o.setChannel("MM");
			o.setCurrency(getAttribute(CURRENCY));
			o.setDescription(getAttribute(DESCRIPTION));
			o.setGross(BigDecimal.valueOf(Double.parseDouble(getAttribute(GROSS))));
			// ordered only once the order is whole, so a bad amount or gross charges nothing
			String tradeid = purchase.order(father,paycodes.get(getAttribute(PRODUCTID)), IAPListener);
			o.setLastUpdate(System.currentTimeMillis());
			o.setOrderId(""+tradeid);
			o.setProductId(getAttribute(PRODUCTID));
			o.setStatus(Order.Status.ORDER_CREATED);
			o.setTimestamp(System.currentTimeMillis());
			// "MM" plus the trade id is the key saveOrder stores under and onBillingFinish looks
			// up; a null tradeid gives "MMnull".
			o.setTransId("MM"+tradeid);
			o.setUid(Payelex.getUid());
			o.setCustomData(getAttribute(CUSTOM));
			saveOrder(o);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 返回业务的初始化情况
	 */
	@Override
	public boolean isInit() {
		// The channel counts as initialised only after init has stored both values without an
		// exception.
		return hasAttribute(APPID) && hasAttribute(APPKEY);
	}
	
	/**
	 * The table is keyed by product id, so binding the same product again replaces its paycode.
	 */
	public void bindPaycode(String paycode,String productid){
		paycodes.put(productid, paycode);
	}

	/**
	 * 是否需要显示
	 */
	@Override
	public boolean needShow() {
		String productid = getAttribute(PRODUCTID);
		// Offered only when a product id is set, that product has a bound paycode and close has
		// not been called.
		return productid != null && paycodes.containsKey(productid) && show;
	}
	
	/**
	 * Nothing shown sets show back to true, so closing lasts for the life of the singleton.
	 */
	public void close(){
		show=false;
	}

	/**
	 * 计费监听
	 */
	private OnPurchaseListener IAPListener = new OnPurchaseListener() {

		@Override
		public void onInitFinish(int code) {
			L.d("MM Init Finish:" + Purchase.getReason(code));
			switch (code) {
			case ERROR_CODE_UNSUPPORT:
				getInstance().close();
				break;
			default:
				break;
			}
		}

		@Override
		public void onBillingFinish(int code, HashMap result) {
			// The ordering activity is finished before the result is reported, whatever the
			// outcome.
			father.finish();
			L.d("MM Order Finish:" + code);
			// Only codes 102 and 104 count as success; every other code is reported to the caller
			// as a cancellation.
			if (code == 102 || code == 104) {
				String orderid = (String) result.get("OrderId");
				String transid = (String) result.get("TradeID");
				// Reads back the JSON that saveOrder wrote at order time; the OrderId from the
				// result then replaces the trade id placeholder set in order().
				String orderstr = getOrder("MM" + transid);
				L.d("Order finish:" + orderstr);
				Order o = Order.getByJsonStr(orderstr);
				o.setOrderId(orderid);
				fatherCallback.onSuccess(o);

			}else{
				fatherCallback.onCancelled();
			}
		}

		@Override
		public void onQueryFinish(int code, HashMap result) {
		}
		
		@Override
		public void onBeforeApply() {
		}

		@Override
		public void onAfterApply() {
		}

		@Override
		public void onBeforeDownload() {
		}

		@Override
		public void onAfterDownload() {
		}


	};
	
	
	@Override
	public Channel getChannel() {
		// Marked as self-pay and given the same value for channel and method.
		Channel c = new Channel("http://payment.images.example/payment/pay/mobile/MM.jpg","移动话费支付","移动话费支付");
		c.setChannel("MM");
		c.setMethod("MM");
		c.setSelfPay(true);
		return c;
	}

	/**
	 * commit writes synchronously, and each order gets its own entry keyed by trans id; the shown
	 * code never removes entries.
	 */
	private void saveOrder(Order o) {
		SharedPreferences settings = context.getSharedPreferences(
				"com.elextech.payment.mmpayorder", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(o.getTransId(), o.toJsonStr());
		editor.commit();
	}

	private String getOrder(String tradeId) {
		// 取得相应的值，如果没有该值，说明还未写入
		SharedPreferences settings = context.getSharedPreferences(
				"com.elextech.payment.mmpayorder", 0);
		// Returns null when no order was saved under that key.
		return settings.getString(tradeId, null);
	}
}
