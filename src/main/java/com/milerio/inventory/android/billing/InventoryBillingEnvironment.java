/*
 * Billing setup whose product type is the product name and whose SKU lists are read from
 * string-array resources on every call. create builds the environment and passes it to register.
 * The purchase store it creates validates a license against the combined list of in-app and
 * subscription SKUs. The billing manager is a plain BaseBillingManager.
 */
package com.milerio.inventory.android.billing;

import android.app.Activity;
import android.content.Context;

import com.milerio.android.vending.billing.BaseBillingManager;
import com.milerio.android.vending.billing.BillingEnvironment;
import com.milerio.android.vending.billing.LicenseValidation;
import com.milerio.android.vending.billing.PurchaseStore;
import com.milerio.inventory.android.resources.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's billing environment: its SKUs (in-app products and subscriptions) come from the resources, and
 * a purchase of any of them licenses the app.
 */
public class InventoryBillingEnvironment extends BillingEnvironment {

	private InventoryBillingEnvironment(Context context) {
		super(context);
	}

	/**
	 * Creates and registers the billing environment of the application.
	 */
	public static BillingEnvironment create(Context application) {
		return register(new InventoryBillingEnvironment(application));
	}

	@Override
	protected String getProductType() {
		return getContext().getString(R.string.product_name);
	}

	@Override
	public List<String> getInAppSkus() {
		return Arrays.asList(getContext().getResources().getStringArray(R.array.billing_inapp_skus));
	}

	@Override
	public List<String> getSubsSkus() {
		return Arrays.asList(getContext().getResources().getStringArray(R.array.billing_subs_skus));
	}

	@Override
	public List<String> getAllSkus() {
		// The list is copied into an ArrayList because Arrays.asList gives a fixed-size list, and
		// addAll on that would throw. In-app SKUs come first, so in-app [a, b] and subscriptions
		// [c] give [a, b, c].
		List<String> skus = new ArrayList<>(getInAppSkus());
		skus.addAll(getSubsSkus());
		return skus;
	}

	@Override
	protected PurchaseStore createState() {
		return new PurchaseStore() {
			@Override
			public synchronized boolean validateLicense(LicenseValidation validation) {
				// The SKUs are fetched anew for each validation, so a change in the resources is
				// reflected without rebuilding the store.
				return validateAgainst(validation, getAllSkus());
			}
		};
	}

	@Override
	protected BaseBillingManager createBillingManager(BillingEnvironment iabEnvironment, Activity activity) {
		return new BaseBillingManager(iabEnvironment, activity) {
		};
	}
}
