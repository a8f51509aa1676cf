// Stand-in for the Google Play Billing library (com.android.billingclient:billing, v3 API): SkuDetails.
// Reads its values from the details JSON; only the members the app calls, under the (obfuscated) names it calls.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

	private final String originalJson;
	private final JSONObject json;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		this.originalJson = jsonSkuDetails;
		this.json = new JSONObject(jsonSkuDetails);
	}

	/** The original JSON. */
	public String a() {
		return originalJson;
	}

	/** The SKU ("productId"). */
	public String b() {
		return json.optString("productId");
	}

	/** The SKU type, "inapp" or "subs". */
	public String c() {
		return json.optString("type");
	}

	/** The title. */
	public String e() {
		return json.optString("title");
	}

	@Override
	public String toString() {
		return "SkuDetails: " + originalJson;
	}
}
