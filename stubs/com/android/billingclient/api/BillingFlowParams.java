package com.android.billingclient.api;

/**
 * Stand-in for Google Play billing's purchase parameters (see BillingClient): the SKU to buy.
 */
public class BillingFlowParams {
	/**
	 * Keeps only the SKU, while Google Play's builder also takes the SKU type.
	 */
	private String sku;

	public static Builder newBuilder() {
		return new Builder();
	}

	public String getSku() {
		return sku;
	}

	public static final class Builder {
		private final BillingFlowParams params = new BillingFlowParams();

		public Builder setSku(String sku) {
			params.sku = sku;
			return this;
		}

		public BillingFlowParams build() {
			return params;
		}
	}
}
