package com.milerio.android.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.milerio.android.TApplication;
import com.milerio.inventory.android.InventoryApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A picked license file is imported by its configured name, synchronized and validated. */
@RunWith(RobolectricTestRunner.class)
@Config(application = InventoryApplication.class)
public class LicenseFileImportTest {

    private TApplication app;

    @Before
    public void start() throws Exception {
        app = LicenseTestSupport.start();
        LicenseTestSupport.businessEdition(app);
    }

    @Test
    public void fileWithAnotherNameIsRefused() throws IOException {
        app.handleIntentData(new Intent().setData(pick("settings.xml", "<license_file version=\"1.0\"/>")));

        assertEquals("Select a file named license.xml or activation.xml.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(app.getCacheDir(), "license.xml").exists());
    }

    @Test
    public void licenseIsReadOnlyForThisDevice() throws IOException {
        License license = app.getLicenseManager();

        app.handleIntentData(new Intent().setData(pick("license.xml", licenseFile("SERIAL://ANOTHER-DEVICE"))));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(new File(app.getCacheDir(), "license.xml").exists());
        assertEquals(70, license.getLicenseType());
        assertEquals(License.LicenseState.MISSING, License.getState(license.getExpiryDate()));
        assertEquals("", license.getValidationDetail());

        // The changed file is synchronized again; its key for this device is read and refused.
        app.handleIntentData(new Intent().setData(pick("license.xml", licenseFile(app.getDeviceIdentifier()))));
        assertEquals(License.LicenseState.MISSING, License.getState(license.getExpiryDate()));
        assertEquals("Invalid MOAS license key", license.getValidationDetail());
    }

    private static String licenseFile(String deviceId) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><license_file version=\"1.0\">"
                + "<milerio_license_list product=\"1\" kind=\"1\"><license device_id=\"" + deviceId
                + "\" hash=\"QUJDREVGR0hJSktMTU5PUA==\"/></milerio_license_list></license_file>";
    }

    private Uri pick(String name, String content) throws IOException {
        File dir = new File(app.getFilesDir(), "picked");
        dir.mkdirs();
        File file = new File(dir, name);
        try (Writer out = new FileWriter(file)) {
            out.write(content);
        }
        return Uri.fromFile(file);
    }
}
