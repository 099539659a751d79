package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

/**
 * Stand-in for Google Play's billing client, which needs the Play Store and can't be had here.
 * It connects at once; each purchase ends unpaid, as cancelled by the user, unless a test's own
 * call to markNextPurchasePaid says the next one is paid. Results come on the main thread, after
 * the call has returned, as Google Play's do.
 */
public class BillingClient {
	public static final class BillingResponse {
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
	}

	private static boolean nextPurchasePaid = false;
	private static int orders = 0;

	private final PurchasesUpdatedListener listener;
	private final Handler main = new Handler(Looper.getMainLooper());

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	/** For tests only: the next purchase is paid. */
	public static void markNextPurchasePaid() {
		nextPurchasePaid = true;
	}

	/**
	 * Ignores the context, which Google Play's builder keeps in order to reach the Play Store
	 * service.
	 */
	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static final class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		/**
		 * Unlike Google Play's build(), this does not throw when no listener was set.
		 */
		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	/**
	 * Never reports a failure and never calls onBillingServiceDisconnected, unlike Google Play's
	 * client.
	 */
	public void startConnection(final BillingClientStateListener stateListener) {
		main.post(new Runnable() {
			public void run() {
				stateListener.onBillingSetupFinished(BillingResponse.OK);
			}
		});
	}

	/**
	 * Ignores the activity, which Google Play uses to show its purchase screen.
	 */
	public int launchBillingFlow(Activity activity, final BillingFlowParams params) {
		final boolean paid = nextPurchasePaid;
		nextPurchasePaid = false;
		System.out.println("Google Play stand-in: buying " + params.getSku() + (paid ? ", paid" : ", unpaid"));
		main.post(new Runnable() {
			public void run() {
				if (paid) {
					listener.onPurchasesUpdated(BillingResponse.OK,
							Collections.singletonList(new Purchase("GPA.standin-" + (++orders))));
				} else {
					listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
				}
			}
		});
		return BillingResponse.OK;
	}
}
