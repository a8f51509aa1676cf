package com.milerio.inventory.android.license;

import com.milerio.android.license.LicenseInfo;
import com.milerio.android.vending.billing.LicenseValidation;
import com.milerio.inventory.android.InventoryApplication;

/**
 * The license info of the inventory app. The app sells its editions through billing: with billing, its
 * license is the billing license; the edition follows from the result through InventoryLicense.
 */
public class InventoryLicenseInfo extends LicenseInfo {

	public InventoryLicenseInfo(InventoryApplication app) {
		super(app);
	}

	@Override
	protected LicenseValidation createBillingLicense() {
		return getApp().hasBilling() ? new LicenseValidation() : null;
	}
}
