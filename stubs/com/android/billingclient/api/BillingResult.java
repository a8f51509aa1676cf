// Stand-in for the Google Play Billing library (com.android.billingclient:billing, v3 API): BillingResult.
// Only the members the app calls.
package com.android.billingclient.api;

public final class BillingResult {

	private int responseCode;
	private String debugMessage = "";

	public int getResponseCode() {
		return responseCode;
	}

	public String getDebugMessage() {
		return debugMessage;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private int responseCode;
		private String debugMessage = "";

		public Builder setResponseCode(int responseCode) {
			this.responseCode = responseCode;
			return this;
		}

		public Builder setDebugMessage(String debugMessage) {
			this.debugMessage = debugMessage;
			return this;
		}

		public BillingResult build() {
			BillingResult result = new BillingResult();
			result.responseCode = responseCode;
			result.debugMessage = debugMessage;
			return result;
		}
	}

	/**
	 * The Play Billing library has no such factory. It is this stub's shortcut for the builder
	 * chain, which the stub's client uses for every result it reports.
	 */
	static BillingResult of(int responseCode, String debugMessage) {
		return newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
	}
}
