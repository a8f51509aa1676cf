package com.milerio.inventory.android.billing;

import com.milerio.android.license.License;
import com.milerio.android.license.LicenseInfo;
import com.milerio.android.vending.billing.LicenseValidation;
import com.milerio.inventory.android.InventoryApplication;
import com.milerio.inventory.android.license.InventoryLicenseInfo;

// TEMPORARY (local check only, to be deleted): the app with billing turned on.
public class TmpBillingApp extends InventoryApplication {
	@Override
	protected License createLicenseManager() {
		return new com.milerio.inventory.android.InventoryLicense(this) {
			@Override
			public String getBillingConfig() {
				return "";
			}
		};
	}

	@Override
	public LicenseInfo createLicenseInfo() {
		return new InventoryLicenseInfo(this) {
			@Override
			protected LicenseValidation createBillingLicense() {
				return new LicenseValidation();
			}
		};
	}
}
