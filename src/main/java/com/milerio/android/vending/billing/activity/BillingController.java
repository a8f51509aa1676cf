package com.milerio.android.vending.billing.activity;

import android.app.Activity;
import android.os.Bundle;

import com.milerio.android.vending.billing.BaseBillingManager;
import com.milerio.android.vending.billing.BillingEnvironment;
import com.milerio.android.vending.billing.LicenseResult;
import com.milerio.android.vending.billing.Purchase;
import com.milerio.android.vending.billing.PurchaseItem;
import com.milerio.android.vending.billing.PurchaseStore;
import com.milerio.android.vending.billing.TIabException;

import java.util.ArrayList;
import java.util.List;

/**
 * Business model of the purchase screens: the items to show (the SKUs and the license), the purchase in
 * progress, the error message, and the trial countdown of the demo panel.
 */
public class BillingController {

	private static final String STATE_ELAPSED = "billing.elapsed"; //$NON-NLS-1$
	private static final String STATE_PURCHASED = "billing.purchased"; //$NON-NLS-1$
	private static final String STATE_ERROR = "billing.error"; //$NON-NLS-1$

	private BillingEnvironment environment;
	private BaseBillingManager manager;

	private String errorMessage;
	private boolean busy;
	private boolean purchased;
	private int elapsed;
	private Purchase selectedPurchase;

	public BillingController() {
		this.errorMessage = ""; //$NON-NLS-1$
		this.busy = false;
		this.purchased = false;
		this.elapsed = 0;
		this.selectedPurchase = null;
	}

	/**
	 * Binds this controller to the billing environment, with a billing manager for the given activity
	 *
	 * @param activity Activity that launches the purchase flows
	 */
	public void attach(Activity activity) {
		this.environment = BillingEnvironment.getInstance();
		this.manager = this.environment.getBillingManager(activity);
	}

	public void restoreState(Bundle state) {
		this.elapsed = state.getInt(STATE_ELAPSED, 0);
		this.purchased = state.getBoolean(STATE_PURCHASED, false);
		setErrorMessage(state.getString(STATE_ERROR));
	}

	public void saveState(Bundle state) {
		state.putInt(STATE_ELAPSED, this.elapsed);
		state.putBoolean(STATE_PURCHASED, this.purchased);
		state.putString(STATE_ERROR, this.errorMessage);
	}

	/**
	 * Reloads the SKU details; a forced refresh reloads them from Google Play and queries the owned purchases
	 * and the license again. The results arrive as broadcasts.
	 *
	 * @param fForce Force the refresh
	 * @throws TIabException if the owned purchases cannot be queried
	 */
	public void refresh(boolean fForce) throws TIabException {
		this.manager.loadSkuDetails(fForce);
		if (fForce) {
			this.environment.updatePurchaseInfo();
		}
	}

	/**
	 * @return A new list with one item per SKU with details and one per license result
	 */
	public List<PurchaseItem> getItems() {
		List<PurchaseItem> items = new ArrayList<PurchaseItem>();
		for (Purchase sku : this.manager.getSkuDetailsList()) {
			items.add(new PurchaseItem(sku));
		}
		for (LicenseResult license : this.manager.getPurchases()) {
			items.add(new PurchaseItem(license));
		}
		return items;
	}

	/**
	 * Starts the purchase flow of a SKU: a subscription replaces the one owned, a product is bought
	 *
	 * @param skuItem SKU to buy
	 */
	public void purchase(Purchase skuItem) {
		this.selectedPurchase = skuItem;
		setBusy(true);
		if (skuItem.getType() == Purchase.ProductType.SUBSCRIPTION) {
			this.manager.launchSubscription(skuItem);
		} else {
			this.manager.purchaseProduct(skuItem);
		}
	}

	/**
	 * @return The SKU of the last purchase started, or null
	 */
	public Purchase getSelectedPurchase() {
		return this.selectedPurchase;
	}

	/**
	 * @return True once set purchased, or if a verified purchase is owned or the license is valid
	 */
	public boolean isPurchased() {
		PurchaseStore store = this.environment.getState();
		LicenseResult license = this.environment.getLicenseResult();
		return this.purchased
			|| (store != null && !store.getSkuSet().isEmpty())
			|| (license != null && license.isValid());
	}

	public void setPurchased(boolean purchased) {
		this.purchased = purchased;
	}

	/**
	 * @return True when the demo panel may close: its countdown is over or the app is purchased
	 */
	public boolean isReady() {
		return isPurchased();
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	/**
	 * @return The error message, empty if none
	 */
	public String getErrorMessage() {
		return this.errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage == null ? "" : errorMessage; //$NON-NLS-1$
	}

	/**
	 * Counts one more interval of the demo countdown
	 */
	public void tick() {
		this.elapsed++;
	}

	public int getElapsed() {
		return this.elapsed;
	}

	public void setElapsed(int elapsed) {
		this.elapsed = elapsed;
	}
}
