// Stand-in for the Google Play Billing library (com.android.billingclient:billing, v3 API): BillingFlowParams.
// Only the members the app calls; the stand-in's purchase flow does not use the settings.
package com.android.billingclient.api;

public final class BillingFlowParams {

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {

		public Builder setSkuDetails(SkuDetails skuDetails) {
			return this;
		}

		public Builder setOldSku(String oldSku, String purchaseToken) {
			return this;
		}

		public Builder setReplaceSkusProrationMode(int replaceSkusProrationMode) {
			return this;
		}

		public BillingFlowParams build() {
			return new BillingFlowParams();
		}
	}
}
