// Stand-in for the Google Play Billing library (com.android.billingclient:billing, v3 API): PurchasesUpdatedListener.
// Only the members the app calls.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
	void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
