// Stand-in for the Google Play Billing library (com.android.billingclient:billing, v3 API): Purchase and
// Purchase.PurchasesResult. Reads its values from the purchase JSON; only the members the app calls, under the
// (partly obfuscated) names it calls.
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

	private final String originalJson;
	private final String signature;
	private final JSONObject json;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		this.json = new JSONObject(jsonPurchaseInfo);
	}

	/** The SKU ("productId"). */
	public String a() {
		return json.optString("productId");
	}

	/** The purchase time in milliseconds ("purchaseTime"). */
	public long b() {
		return json.optLong("purchaseTime");
	}

	/** The purchase state ("purchaseState"): 1 purchased, 2 pending, 0 unknown. */
	public int d() {
		return json.optInt("purchaseState");
	}

	/** Whether the purchase is acknowledged ("acknowledged"). */
	public boolean e() {
		return json.optBoolean("acknowledged");
	}

	/** The original JSON, the signed data. */
	public String f() {
		return originalJson;
	}

	/** The signature of the original JSON. */
	public String g() {
		return signature;
	}

	public String getPurchaseToken() {
		return json.optString("purchaseToken");
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Purchase && originalJson.equals(((Purchase) o).originalJson)
			&& String.valueOf(signature).equals(String.valueOf(((Purchase) o).signature));
	}

	@Override
	public int hashCode() {
		return originalJson.hashCode();
	}

	@Override
	public String toString() {
		return "Purchase. Json: " + originalJson;
	}

	public static class PurchasesResult {
		private final BillingResult billingResult;
		private final List<Purchase> purchases;

		PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
			this.billingResult = billingResult;
			this.purchases = purchases;
		}

		public BillingResult getBillingResult() {
			return billingResult;
		}

		public int getResponseCode() {
			return billingResult.getResponseCode();
		}

		public List<Purchase> getPurchasesList() {
			return purchases;
		}
	}
}
