package com.milerio.inventory.android.billing;

import com.milerio.android.license.License;
import com.milerio.inventory.android.InventoryApplication;
import com.milerio.inventory.android.InventoryLicense;
import com.milerio.inventory.android.resources.R;

/** The app with billing turned on: its license manager has a billing configuration, the app's key. */
public class BillingOnApp extends InventoryApplication {

	@Override
	protected License createLicenseManager() {
		return new InventoryLicense(this) {
			@Override
			public String getBillingConfig() {
				return getString(R.string.billing_public_key);
			}
		};
	}
}
