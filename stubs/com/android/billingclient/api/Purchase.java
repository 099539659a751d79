package com.android.billingclient.api;

/**
 * Stand-in for a Google Play purchase (see BillingClient).
 */
public class Purchase {
	/**
	 * Holds only an order id, while Google Play's Purchase parses the purchase JSON and its
	 * signature.
	 */
	private final String orderId;

	Purchase(String orderId) {
		this.orderId = orderId;
	}

	public String getOrderId() {
		return orderId;
	}
}
