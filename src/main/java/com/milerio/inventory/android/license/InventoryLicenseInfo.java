package com.milerio.inventory.android.license;

import com.milerio.android.license.LicenseInfo;
import com.milerio.inventory.android.InventoryApplication;

/**
 * The license info of the inventory app. It validates the licence as the library does; the
 * edition follows from the result through InventoryLicense.
 */
public class InventoryLicenseInfo extends LicenseInfo {

	public InventoryLicenseInfo(InventoryApplication app) {
		super(app);
	}
}
