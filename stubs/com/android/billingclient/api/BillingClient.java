// Stand-in for the Google Play Billing library (com.android.billingclient:billing, v3 API): BillingClient.
// There is no Play Store here. The client connects at once, owns no purchase, lists each requested SKU (its id
// as title, no price), and a purchase flow ends cancelled: the app stays unpaid. Listeners are called on the
// main thread. Nothing here makes it paid; a test hands a purchase to the app's listener itself.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

	public @interface SkuType {
		String INAPP = "inapp";
		String SUBS = "subs";
	}

	public @interface FeatureType {
		String SUBSCRIPTIONS = "subscriptions";
	}

	public @interface BillingResponseCode {
		int SERVICE_DISCONNECTED = -1;
		int OK = 0;
		int USER_CANCELED = 1;
		int DEVELOPER_ERROR = 5;
		int ITEM_ALREADY_OWNED = 7;
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final PurchasesUpdatedListener purchasesListener;
	private volatile boolean ready;

	private BillingClient(PurchasesUpdatedListener purchasesListener) {
		this.purchasesListener = purchasesListener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static final class Builder {
		private PurchasesUpdatedListener listener;

		public Builder enablePendingPurchases() {
			return this;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	public boolean isReady() {
		return ready;
	}

	public void startConnection(final BillingClientStateListener listener) {
		mainHandler.post(() -> {
			ready = true;
			listener.onBillingSetupFinished(BillingResult.of(BillingResponseCode.OK, ""));
		});
	}

	public void endConnection() {
		ready = false;
	}

	public BillingResult isFeatureSupported(String feature) {
		return BillingResult.of(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED, "");
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		if (!ready) {
			return new Purchase.PurchasesResult(BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), null);
		}
		return new Purchase.PurchasesResult(BillingResult.of(BillingResponseCode.OK, ""), new ArrayList<Purchase>());
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, final n listener) {
		final List<SkuDetails> details = new ArrayList<>();
		try {
			for (String sku : params.getSkusList()) {
				details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.getSkuType())
					.put("title", sku).put("description", "").put("price", "").toString()));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		final boolean connected = ready;
		mainHandler.post(() -> listener.b(connected
			? BillingResult.of(BillingResponseCode.OK, "")
			: BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), connected ? details : null));
	}

	/** The flow "ends" at once, cancelled: nothing is bought. */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		mainHandler.post(() -> purchasesListener.onPurchasesUpdated(
			BillingResult.of(BillingResponseCode.USER_CANCELED, "purchase cancelled"), null));
		return BillingResult.of(BillingResponseCode.OK, "");
	}

	public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
		mainHandler.post(() -> listener.onConsumeResponse(BillingResult.of(BillingResponseCode.OK, ""), params.getPurchaseToken()));
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
		mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(BillingResult.of(BillingResponseCode.OK, "")));
	}
}
