// Stand-in for the Google Play Billing library (com.android.billingclient:billing, v3 API): BillingClientStateListener.
// Only the members the app calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
	void onBillingSetupFinished(BillingResult billingResult);

	void onBillingServiceDisconnected();
}
