/*
 * Checks that the purchase store owned by the running application's billing helper grants a
 * license only for a purchase of one of the app's SKUs. The test first adds a purchase of another
 * product and expects no license. It then adds the app's pro SKU to the same store and expects a
 * license with a long expiration.
 */
package com.milerio.inventory.android.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.Purchase;
import com.milerio.android.TApplication;
import com.milerio.android.vending.billing.LicenseValidation;
import com.milerio.android.vending.billing.PurchaseStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import com.milerio.inventory.android.InventoryApplication;
import org.robolectric.annotation.Config;

/** The app's purchase store: only a purchase of one of the app's SKUs licenses it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = InventoryApplication.class)
public class InventoryBillingEnvironmentTest {

	@Test
	public void onlyTheAppsSkusLicense() throws Exception {
		// The store belongs to the application's billing helper, so purchases added here stay in
		// it for the rest of the test.
		PurchaseStore store = ((TApplication) RuntimeEnvironment.getApplication()).getBillingHelper().getState();
		LicenseValidation validation = new LicenseValidation();

		store.addPurchase(new Purchase("{\"productId\":\"another_app\",\"purchaseTime\":1000}", "s"));
		assertFalse(store.validateLicense(validation));
		// A refused validation leaves the expiration at -1.
		assertEquals(-1L, validation.getExpiration());

		// The store now holds both purchases, and validation must pick out the app's SKU.
		store.addPurchase(new Purchase("{\"productId\":\"com.milerio.inventory.android.pro\",\"purchaseTime\":1000}", "s"));
		assertTrue(store.validateLicense(validation));
		assertEquals("com.milerio.inventory.android.pro", validation.getSku());
		// 29L * 365 * 24 * 3600 * 1000 is 914,544,000,000 ms, which is 29 years of 365 days. The L
		// suffix keeps the product in long, because a single year (31,536,000,000 ms) already
		// exceeds int.
		assertTrue(validation.getExpiration() > 29L * 365 * 24 * 3600 * 1000);
	}
}
