/*
 * Robolectric tests of the screen where a user types a license key: each test starts the license
 * setup, opens the screen, types the same key and presses submit, then checks what the screen
 * shows or starts. One test keeps the device's ID and expects a refusal dialog; the other lowers
 * the reported SDK level so no device ID exists and expects the permission screen instead.
 */
package com.milerio.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.milerio.android.TApplication;
import com.milerio.android.commons.R;
import com.milerio.android.license.License;
import com.milerio.android.license.LicenseTestSupport;
import com.milerio.android.permission.AskPermissionsDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ManualLicenseTest {

    private TApplication app;

    @Before
    public void start() throws Exception {
        // Runs before each test, so every test starts from the license state the support class
        // sets up.
        app = LicenseTestSupport.start();
    }

    /** The app sells its license through billing: a typed key is checked as its billing license, refused while unpaid. */
    @Test
    public void typedKeyIsCheckedAsTheBillingLicense() {
        ManualLicense screen = Robolectric.buildActivity(ManualLicense.class).setup().get();
        TextView deviceId = screen.findViewById(R.id.device_id_text);
        assertEquals("Device ID: " + app.getDeviceIdentifier(), deviceId.getText().toString());

        ((EditText) screen.findViewById(R.id.license_input)).setText("QUJDREVGR0hJSktMTU5PUA==");
        ((Button) screen.findViewById(R.id.submit_button)).performClick();
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog message carries the reason the key was refused.
        assertEquals("The key is not valid: No license available", shadowOf(result).getMessage().toString());
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dismissing the refusal leaves the screen open so another key can be typed.
        assertFalse(screen.isFinishing());
        // The state derived from the stored expiry date is still missing, so the refused key
        // granted nothing.
        assertEquals(License.LicenseState.MISSING, License.getState(app.getLicenseManager().getExpiryDate()));
        assertEquals(66, app.getLicenseManager().getLicenseType());
    }

    @Test
    public void withoutDeviceIdThePhonePermissionIsAsked() {
        // Up to API 28 the Android ID is no device ID; Robolectric's device has no serial and no IMEI.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so it is restored in the finally block; otherwise later tests
        // in the same run would see level 28.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            ManualLicense screen = Robolectric.buildActivity(ManualLicense.class).setup().get();
            TextView deviceId = screen.findViewById(R.id.device_id_text);
            assertEquals("Device ID: The device ID is not available.", deviceId.getText().toString());

            ((EditText) screen.findViewById(R.id.license_input)).setText("QUJDREVGR0hJSktMTU5PUA==");
            ((Button) screen.findViewById(R.id.submit_button)).performClick();
            Intent next = shadowOf(app).getNextStartedActivity();
            // The permission request is started through the application, so the application's
            // shadow is asked for the intent.
            assertEquals(AskPermissionsDialog.class.getName(), next.getComponent().getClassName());
            // No result dialog is shown while the permission is being asked.
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
