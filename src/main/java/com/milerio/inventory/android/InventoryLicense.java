/*
 * Extends the shared License so that each accepted license change selects the app's edition. The
 * billing key comes from a string resource. After the base class reports a change, the product
 * code and whether the license has expired are passed to the InventoryApplication.
 */
package com.milerio.inventory.android;

import com.milerio.android.TApplication;
import com.milerio.android.license.License;
import com.milerio.android.vending.billing.LicenseValidation;
import com.milerio.inventory.android.resources.R;
import com.milerio.license.LicenseValidator;

public class InventoryLicense extends License {

	public InventoryApplication getInventory() {
		return (InventoryApplication)super.getApplication();
	}
	
	@Override
	public TApplication getApplication() {
		return getInventory();
	}

	protected InventoryLicense( TApplication inventory ) {
		super(inventory);
	}

	/** The app sells its editions through billing: its key turns billing on. */
	@Override
	public String getBillingConfig() {
		return getApplication().getString(R.string.billing_public_key);
	}
	
	@Override
	protected boolean updateLicense( LicenseValidator<?> value ) {
		
		InventoryApplication ven = getInventory();
		
		boolean changed = super.updateLicense(value);
		if ( ! changed ) return false;
		
		String pCode = ven.getPackageName();
		// Only a billing LicenseValidation with a product code replaces the package name as the
		// edition code.
		if ( value instanceof LicenseValidation && value.getProductCode() != null ) {
			pCode = value.getProductCode().toString();
		}
		// True once the expiration time lies before the current clock time.
		boolean read = value.getExpiration() < System.currentTimeMillis();
		
		ven.applyEdition(pCode,read);
		return true;
	}
	
}
