package mm.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * Stand-in for the MM carrier billing SDK, which bills through a Chinese carrier and can't be had
 * here. init reports success; order answers a trade id and reports onBillingFinish later on the
 * main thread, after order has returned: unpaid (BILL_CANCEL) unless a test's own call to
 * markNextOrderPaid says the next order is paid (ORDER_OK).
 */
public class Purchase {
	public static final int INIT_OK = 100;
	public static final int ORDER_OK = 102;
	public static final int BILL_CANCEL = 401;

	private static Purchase instance = null;
	private static boolean nextOrderPaid = false;
	private static int trades = 0;

	private final Handler main = new Handler(Looper.getMainLooper());

	public static Purchase getInstance() {
		if (instance == null) {
			instance = new Purchase();
		}
		return instance;
	}

	/** For tests only: the next order is paid. */
	public static void markNextOrderPaid() {
		nextOrderPaid = true;
	}

	public static String getReason(int code) {
		switch (code) {
		case INIT_OK:
			return "init ok";
		case ORDER_OK:
			return "order ok";
		case BILL_CANCEL:
			return "cancelled";
		default:
			return "code " + code;
		}
	}

	public void setAppInfo(String appid, String appkey) {
		System.out.println("MM stand-in: app " + appid);
	}

	public void init(Context context, final OnPurchaseListener listener) {
		main.post(new Runnable() {
			public void run() {
				listener.onInitFinish(INIT_OK);
			}
		});
	}

	public String order(Context context, String paycode, final OnPurchaseListener listener) {
		final boolean paid = nextOrderPaid;
		nextOrderPaid = false;
		final int trade = ++trades;
		final String tradeId = "MMTRADE" + trade;
		System.out.println("MM stand-in: ordering " + paycode + " as " + tradeId + (paid ? ", paid" : ", unpaid"));
		main.post(new Runnable() {
			public void run() {
				HashMap<String, String> result = new HashMap<String, String>();
				result.put("OrderId", "MMORDER" + trade);
				result.put("TradeID", tradeId);
				listener.onBillingFinish(paid ? ORDER_OK : BILL_CANCEL, result);
			}
		});
		return tradeId;
	}
}
