// Stand-in for the Google Play Billing library (com.android.billingclient:billing, v3 API): an obfuscated
// listener interface that receives a list of purchases, named as the app calls it. The stand-in never calls it.
package com.android.billingclient.api;

import java.util.List;

public interface k {
	void a(BillingResult billingResult, List<Purchase> purchases);
}
