/*
 * Checks InventoryApplication's start-up wiring, and how its edition and item limit follow from a
 * package name or a stored purchase. assertEdition calls applyEdition and then reads getEdition
 * and getItemLimit, so each row overwrites the state the next row reads. getVersionDetail is
 * asserted right after the row it describes. The expected table is: personal 'B' 1000, business
 * 'U' unlimited, test 'T' 100, pro 'B' 50, trial 'T' 40, any other name or null 'D' 20.
 */
package com.milerio.inventory.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.milerio.android.AppInfo;
import com.android.billingclient.api.Purchase;
import com.milerio.inventory.android.license.InventoryLicenseInfo;
import com.milerio.stdio.android.preference.DeviceSettingsCodec;
import com.milerio.stdio.datasource.DatasourceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InventoryApplicationTest {

    private final InventoryApplication app = (InventoryApplication) RuntimeEnvironment.getApplication();

    @Test
    public void startSetsUpLicenceSettingsAndDevice() throws Exception {
        assertTrue(app.getLicenseManager() instanceof InventoryLicense);
        assertTrue(app.getLicenseInfo() instanceof InventoryLicenseInfo);
        assertNotNull(AppInfo.getInstance());
        assertEquals(DatasourceType.BLUETOOTH_CLIENT, new DeviceSettingsCodec(app).load().getType());
        // The app's own package is no edition package, and no licence is valid here: a demo
        assertTrue(app.isDemo());
        // 20 is the same limit the demo rows below expect for edition 'D'.
        assertEquals(20, app.getItemLimit());
    }

    @Test
    public void editionAndItemLimitFollowThePackage() {
        assertEdition("com.milerio.inventory.android.personal", false, 'B', 1000);
        // Read right after the personal row, so the text reflects edition 'B' with its limit of
        // 1000.
        assertEquals("Business edition, up to 1000 items", app.getVersionDetail());
        assertEdition("com.milerio.inventory.android.business", false, 'U', Integer.MAX_VALUE);
        assertEdition("com.milerio.inventory.android.test", false, 'T', 100);
        assertEdition("com.milerio.inventory.android.pro", false, 'B', 50);
        assertEdition("com.milerio.inventory.android.trial", false, 'T', 40);
        assertEdition("com.example.other", false, 'D', 20);
        assertEquals("Demo version, up to 20 items", app.getVersionDetail());
        // A null package gets the same demo edition and limit as an unknown one.
        assertEdition(null, false, 'D', 20);
    }

    @Test
    public void purchaseLicensesTheEditionItsSkuNames() throws Exception {
        // A verified purchase in the store, as billing keeps it
        app.getBillingHelper().getState().addPurchase(new Purchase(
                "{\"productId\":\"com.milerio.inventory.android.business\",\"purchaseTime\":" + System.currentTimeMillis() + "}", "s"));
        // The license manager is reloaded after the purchase is stored, so the edition read below
        // takes the purchase into account.
        app.getLicenseManager().reload();
        assertEquals('U', app.getEdition());
        assertEquals(Integer.MAX_VALUE, app.getItemLimit());
        assertFalse(app.isDemo());
    }

    /**
     * Every caller passes forceDemo as false.
     */
    private void assertEdition(String pkg, boolean forceDemo, char edition, int itemLimit) {
        app.applyEdition(pkg, forceDemo);
        assertEquals(edition, app.getEdition());
        assertEquals(itemLimit, app.getItemLimit());
    }
}
