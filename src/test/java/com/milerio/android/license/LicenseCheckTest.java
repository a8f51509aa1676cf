package com.milerio.android.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;

import com.milerio.android.TApplication;
import com.milerio.android.activity.CommonPreferences;
import com.milerio.android.activity.ManualLicense;
import com.milerio.android.preference.PreferenceKeys;
import com.milerio.inventory.android.InventoryApplication;
import com.milerio.inventory.android.activity.PreferencesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The license item of the settings screen (no billing): check, result dialog, manual license, retry. */
@RunWith(RobolectricTestRunner.class)
@Config(application = InventoryApplication.class)
public class LicenseCheckTest {

    private TApplication app;

    @Before
    public void start() throws Exception {
        app = LicenseTestSupport.start();
    }

    @Test
    public void missingLicenseLeadsToTheManualLicense() {
        CommonPreferences settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        settings.onPreferenceClick(settings.findPreference(PreferenceKeys.LICENSE));

        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This device is not supported by the license.", shadowOf(result).getMessage().toString());
        result.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ManualLicense.class.getName(),
                shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void withoutDeviceIdTheCheckIsUnavailableAndRetried() {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            CommonPreferences settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
            settings.onPreferenceClick(settings.findPreference(PreferenceKeys.LICENSE));
            AlertDialog unavailable = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("The license cannot be checked now.", shadowOf(unavailable).getMessage().toString());

            unavailable.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("The license cannot be checked now.", shadowOf(again).getMessage().toString());
            assertFalse(settings.isFinishing());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
