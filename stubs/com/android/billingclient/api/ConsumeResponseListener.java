// Stand-in for the Google Play Billing library (com.android.billingclient:billing, v3 API): ConsumeResponseListener.
// Only the members the app calls.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
	void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
