package com.android.billingclient.api;

/**
 * Stand-in for Google Play billing's connection listener (see BillingClient).
 */
public interface BillingClientStateListener {
	void onBillingSetupFinished(int responseCode);

	void onBillingServiceDisconnected();
}
