/*
 * Runs the settings screen in an app whose license has no billing config, clicks the license item
 * and checks the flow the test expects. First a progress dialog shows the checking message and is
 * dismissed once the background check ends. Then an alert shows the result, and its neutral button
 * starts ManualLicense for a result from the settings screen. @Config makes Robolectric create
 * NoBillingApp as the application, and LicenseTestSupport.start lets its start-up license work
 * finish before the screen is built.
 */
package com.milerio.android.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.Button;

import com.milerio.android.activity.CommonPreferences;
import com.milerio.android.activity.ManualLicense;
import com.milerio.android.preference.PreferenceKeys;
import com.milerio.inventory.android.InventoryApplication;
import com.milerio.inventory.android.InventoryLicense;
import com.milerio.inventory.android.activity.PreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The license item of a build without in-app billing checks the license and offers to enter one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LicenseCheckNoBillingTest.NoBillingApp.class)
public class LicenseCheckNoBillingTest {

    /** The inventory app built without billing: its license has no billing key. */
    public static class NoBillingApp extends InventoryApplication {
        @Override
        protected License createLicenseManager() {
            // The anonymous subclass keeps everything of InventoryLicense except the billing
            // config; the test's first assertion expects this null to make hasBilling false.
            return new InventoryLicense(this) {
                @Override
                public String getBillingConfig() {
                    return null;
                }
            };
        }
    }

    @Test
    public void licenseItemChecksTheLicenseAndOffersToEnterOne() throws Exception {
        // start also waits for the license tasks queued at start-up, so the check started by the
        // click below runs on its own.
        assertFalse(LicenseTestSupport.start().hasBilling());
        CommonPreferences settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();

        settings.onPreferenceClick(settings.findPreference(PreferenceKeys.LICENSE));
        // The check reports through the main looper, so the looper is idled until the latest
        // dialog is no longer the progress dialog, meaning the result alert has replaced it;
        // idleUntil gives up after ten seconds.
        LicenseTestSupport.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        // getShownDialogs keeps dialogs after they are dismissed, so index 0 is still the progress
        // dialog even though the alert came later.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Checking the license\u2026", shadowOf(progress).getMessage().toString());
        assertFalse(progress.isShowing());

        // Without a license the check fails; no billing, so no retry: OK and "Enter license".
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This device is not supported by the license.", shadowOf(result).getMessage().toString().trim());
        Button enter = result.getButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Enter license", enter.getText().toString());
        enter.performClick();
        // Lets whatever the click posted to the main looper run before the started activity is
        // read.
        ShadowLooper.idleMainLooper();
        // The start is read from the settings activity as a start for result, so the alert is
        // expected to launch ManualLicense through that screen.
        assertEquals(ManualLicense.class.getName(),
                shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
