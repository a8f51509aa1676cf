package com.milerio.android.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milerio.android.license.License.LicenseState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseRulesTest {

    private static final long DAY = 86400000L;

    @Test
    public void expiryGivesStateAndResult() {
        long now = System.currentTimeMillis();
        assertEquals(LicenseState.MISSING, License.getState(-2));
        assertEquals(LicenseState.VALIDATING, License.getState(0));
        assertEquals(LicenseState.VALID, License.getState(now + DAY));
        assertEquals(LicenseState.EXPIRED, License.getState(now - DAY));

        assertEquals(0, License.getResultCode(now + DAY, null));
        assertEquals(1, License.getResultCode(-2, null));
        assertEquals(2, License.getResultCode(now - DAY, null));
        assertEquals(3, License.getResultCode(now + DAY, new IllegalStateException()));

        assertTrue(License.isActive(now - DAY));
        assertFalse(License.isActive(0));
        assertTrue(License.isDemo(1000L));
        assertFalse(License.isDemo(null));
    }

    @Test
    public void expiringLicensesAreRecheckedBeforeTheyEnd() {
        long now = System.currentTimeMillis();
        assertTrue(License.isExpiring(now + 10 * DAY));
        assertFalse(License.isExpiring(now + 20 * DAY));
        assertTrue(License.isNearlyExpired(now + 20 * DAY));
        assertFalse(License.isNearlyExpired(now - DAY));
        assertTrue(License.isUnlimited(4102444800000L));
        assertFalse(License.isUnlimited(now + 365 * DAY));
    }
}
