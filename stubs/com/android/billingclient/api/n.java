// Stand-in for the Google Play Billing library (com.android.billingclient:billing, v3 API): the obfuscated
// listener interface that receives the SKU details queried by BillingClient.querySkuDetailsAsync, named as the
// app calls it.
package com.android.billingclient.api;

import java.util.List;

public interface n {
	void b(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
