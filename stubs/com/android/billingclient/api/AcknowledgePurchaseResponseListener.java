// Stand-in for the Google Play Billing library (com.android.billingclient:billing, v3 API): AcknowledgePurchaseResponseListener.
// Only the members the app calls.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
	void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
