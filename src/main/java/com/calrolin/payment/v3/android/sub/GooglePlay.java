/*
 * Connects to Google Play Billing and runs a one-product purchase for the current Payelex order.
 * The game binds its product ids to SKUs with bindSKU and calls init; the connection state in
 * ready and the current product id decide whether the channel is offered, and order launches the
 * billing flow. The result arrives in purchasesListener, which completes the shared order from
 * Payelex.getOrder and reports to the game callback.
 */
package com.calrolin.payment.v3.android.sub;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.calrolin.payment.v3.android.CallbackGame;
import com.calrolin.payment.v3.android.Payelex;
import com.calrolin.payment.v3.model.Channel;
import com.calrolin.payment.v3.model.Order;
import com.calrolin.payment.v3.utils.L;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Google Play 应用内计费
 */
public class GooglePlay extends AbstractSubSDK {
	private static final String CHANNEL = "googleplay";
	/** 支付最终结果回调*/
	private CallbackGame fatherCallback = null;
	private Context context = null;
	private BillingClient billingClient = null;
	/** 计费服务已连接 */
	private boolean ready = false;
	/** 产品Id对应的SKU */
	private Map<String,String> skus = new HashMap<String, String>();
	/** 发起计费的Activity*/
	private Activity father = null;

	public GooglePlay(Context ctx, CallbackGame callback) {
		context = ctx;
		fatherCallback = callback;
	}

	public void bindSKU(String sku, String productid) {
		// Keyed by product id; binding the same product again replaces its SKU.
		skus.put(productid, sku);
	}

	/**
	 * 连接Google Play计费服务
	 */
	public void init(final initGooglePlayListener listener) {
		// purchasesListener is an instance field already set during construction, so the client
		// always receives it.
		billingClient = BillingClient.newBuilder(context).setListener(purchasesListener).build();
		billingClient.startConnection(new BillingClientStateListener() {
			public void onBillingSetupFinished(int code) {
				// Only OK counts as ready; a later disconnect clears it again, which makes
				// needShow return false.
				ready = code == BillingClient.BillingResponse.OK;
				if (ready) {
					listener.initSuccess();
				} else {
					listener.initFailed("Google Play billing setup failed: " + code);
				}
			}

			public void onBillingServiceDisconnected() {
				ready = false;
			}
		});
	}

	@Override
	public boolean isInit() {
		return ready;
	}

	@Override
	public boolean needShow() {
		String productid = getAttribute(PRODUCTID);
		return ready && productid != null && skus.containsKey(productid);
	}

	@Override
	public void order(Activity fa) {
		father = fa;
		// A product id with no bound SKU gives a null sku.
		String sku = skus.get(getAttribute(PRODUCTID));
		L.d("GooglePlay order:" + sku);
		flagStartAsync("purchase");
		billingClient.launchBillingFlow(father, BillingFlowParams.newBuilder().setSku(sku).build());
	}

	/**
	 * 计费结果: 已支付时补全当前订单并回调onSuccess, 否则onCancelled
	 */
	private PurchasesUpdatedListener purchasesListener = new PurchasesUpdatedListener() {
		public void onPurchasesUpdated(int code, List<Purchase> purchases) {
			flagEndAsync();
			// Finishes the activity passed to order, so the purchase screen closes whatever the
			// outcome.
			father.finish();
			L.d("GooglePlay Order Finish:" + code);
			// Only an OK result with at least one purchase counts as paid; errors, user cancels
			// and an empty list all reach the game as onCancelled.
			if (code == BillingClient.BillingResponse.OK && purchases != null && !purchases.isEmpty()) {
				Order o = Payelex.getOrder();
				o.setChannel(CHANNEL);
				o.setOrderId(purchases.get(0).getOrderId());
				// Example: Google order id X gives the trans id googleplayX.
				o.setTransId(CHANNEL + purchases.get(0).getOrderId());
				o.setStatus(Order.Status.ORDER_PAID);
				o.setLastUpdate(System.currentTimeMillis());
				fatherCallback.onSuccess(o);
			} else {
				fatherCallback.onCancelled();
			}
		}
	};

	@Override
	public Channel getChannel() {
		// Returns a new Channel each call; Payelex.add keys this sub SDK by the googleplay code
		// set here.
		Channel c = new Channel("http://payment.images.example/payment/pay/mobile/googleplay.jpg", "Google Play", "Google Play");
		c.setChannel(CHANNEL);
		c.setMethod(CHANNEL);
		c.setSelfPay(true);
		return c;
	}

	public static interface initGooglePlayListener {
		void initSuccess();

		void initFailed(String msg);
	}
}
