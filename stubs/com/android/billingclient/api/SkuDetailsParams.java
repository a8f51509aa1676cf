// Stand-in for the Google Play Billing library (com.android.billingclient:billing, v3 API): SkuDetailsParams.
// Only the members the app calls.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams {
	private String skuType;
	private List<String> skusList;

	public String getSkuType() {
		return skuType;
	}

	public List<String> getSkusList() {
		return skusList;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private String skuType;
		private List<String> skusList;

		public Builder setType(String skuType) {
			this.skuType = skuType;
			return this;
		}

		public Builder setSkusList(List<String> skusList) {
			this.skusList = new ArrayList<>(skusList);
			return this;
		}

		/**
		 * An unset type or list stays null here, while Play Billing's build throws
		 * IllegalArgumentException instead.
		 */
		public SkuDetailsParams build() {
			SkuDetailsParams params = new SkuDetailsParams();
			params.skuType = skuType;
			params.skusList = skusList;
			return params;
		}
	}
}
