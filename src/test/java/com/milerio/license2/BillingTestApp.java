package com.milerio.license2;

import com.milerio.android.license.License;
import com.milerio.inventory.android.InventoryApplication;
import com.milerio.inventory.android.InventoryLicense;

/** The app with billing turned on: its license manager has a billing configuration. */
public class BillingTestApp extends InventoryApplication {

    @Override
    protected License createLicenseManager() {
        return new InventoryLicense(this) {
            @Override
            public String getBillingConfig() {
                return "";
            }
        };
    }
}
