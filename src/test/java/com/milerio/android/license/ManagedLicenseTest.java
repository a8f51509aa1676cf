package com.milerio.android.license;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.enterprise.feedback.KeyedAppState;
import androidx.enterprise.feedback.KeyedAppStatesReporter;

import com.milerio.android.TApplication;
import com.milerio.android.commons.R;
import com.milerio.inventory.android.InventoryApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A license set by the EMM is validated when the configuration changes, and its state reported back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = InventoryApplication.class)
public class ManagedLicenseTest {

    @Test
    public void managedLicenseIsValidatedAndItsStateReported() throws Exception {
        TApplication app = LicenseTestSupport.start();
        LicenseTestSupport.businessEdition(app);
        app.getLicenseManager().reload();

        Bundle license = new Bundle();
        license.putString("licenseKey_deviceIndependent", "QUJDREVGR0hJSktMTU5PUA==");
        license.putString("licensee", "ACME");
        Bundle restrictions = new Bundle();
        restrictions.putBundle("milerio.license_deviceIndependent", license);
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(restrictions);
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(67, app.getLicenseManager().getLicenseType());
        assertEquals(License.LicenseState.MISSING, License.getState(app.getLicenseManager().getExpiryDate()));
        KeyedAppState report = null;
        for (KeyedAppState state : KeyedAppStatesReporter.getReported()) {
            if ("milerio.license_deviceIndependent".equals(state.getKey())) {
                report = state;
            }
        }
        assertEquals(app.getString(R.string.status_invalid), report.getMessage());
    }
}
