/*
 * Hands files to TApplication.handleIntentData as file URIs of copies written under files/picked,
 * waits on the license task queue, then reads the license result from BillingEnvironment. A file
 * named other than license.xml or activation.xml is refused with a toast and is not copied to the
 * cache. A license.xml is copied to the cache, and a result appears only once the file holds an
 * entry for getDeviceIdentifier. An activation.xml sends its key to the server that
 * ActivationServerStandIn.start opens. The setup waits for the start-up license check so that its
 * result cannot mix with these.
 */
package com.milerio.android.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.milerio.android.TApplication;
import com.milerio.android.vending.billing.BillingEnvironment;
import com.milerio.android.vending.billing.LicenseResult;
import com.milerio.android.vending.billing.LicenseStatusHelper.LicenseSource;
import com.milerio.android.vending.billing.LicenseStatusHelper.LicenseStatus;
import com.milerio.license2.ActivationServerStandIn;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A picked license file is imported by its configured name; the import starts the license check of billing, which
 * reads it and validates its key.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseFileImportTest {

    /**
     * Set again before each test, since JUnit builds a new instance for every test method.
     */
    private TApplication app;

    @Before
    public void start() throws Exception {
        app = LicenseTestSupport.start();
    }

    @Test
    public void fileWithAnotherNameIsRefused() throws IOException {
        // The content is valid license XML, so the refusal comes from the file name alone.
        app.handleIntentData(new Intent().setData(pick("settings.xml", "<license_file version=\"1.0\"/>")));

        assertEquals("Select a file named license.xml or activation.xml.", ShadowToast.getTextOfLatestToast());
        // The refused file is not copied into the cache dir, where the next test finds an accepted
        // license.xml.
        assertFalse(new File(app.getCacheDir(), "license.xml").exists());
    }

    @Test
    public void licenseIsReadOnlyForThisDevice() throws Exception {
        BillingEnvironment billing = app.getBillingHelper();

        // The device_id differs from this device, so nothing is read for it: there is no toast and
        // the file is copied, yet after the queue drains there is no result.
        app.handleIntentData(new Intent().setData(pick("license.xml", licenseFile("SERIAL://ANOTHER-DEVICE", "T1RIRVJERVZJQ0U="))));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(new File(app.getCacheDir(), "license.xml").exists());
        // Waits for every license task queued so far and for the main-looper work those tasks
        // post, before the result is read.
        LicenseTestSupport.awaitLicenseTasks();
        assertNull(billing.getLicenseResult());

        // The changed file is synchronized again; its key for this device is read and refused.
        app.handleIntentData(new Intent().setData(pick("license.xml", licenseFile(app.getDeviceIdentifier(), "QUJDREVGR0hJSktMTU5PUA=="))));
        LicenseTestSupport.awaitLicenseTasks();
        // This time the entry matches the device: the source is the license file, the response
        // holds the hash attribute exactly as written, and the key is judged Invalid.
        LicenseResult result = billing.getLicenseResult();
        assertEquals(LicenseSource.LicenseFile, result.getKind());
        assertEquals("QUJDREVGR0hJSktMTU5PUA==", result.getResponse().getValue());
        assertEquals(LicenseStatus.Invalid, result.getStatus());
    }

    @Test
    public void activationFileCodeIsSentToTheActivationServer() throws Exception {
        BillingEnvironment billing = app.getBillingHelper();
        // try-with-resources closes the server even when an assertion fails.
        try (ActivationServerStandIn server = ActivationServerStandIn.start(app)) {
            // The activation file carries product 1, kind 1 and the key FILE-CODE-1.
            app.handleIntentData(new Intent().setData(pick("activation.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<activation_file version=\"1.0\"><milerio_activation product=\"1\" kind=\"1\" key=\"FILE-CODE-1\"/></activation_file>")));
                LicenseTestSupport.awaitLicenseTasks();

            // Only the start of the first request is pinned: the key goes as the code query
            // parameter, and the trailing '&' leaves the remaining parameters open.
            assertTrue(server.getRequests().get(0).startsWith("/toas-01.ashx?code=FILE-CODE-1&"));
            assertEquals(LicenseSource.ActivationFile, billing.getLicenseResult().getKind());
            // The test expects the server's answer to leave the activation unvalidated.
            assertEquals(LicenseStatus.Invalid, billing.getLicenseResult().getStatus());
        }
    }

    /**
     * Builds a license file with a single license entry for product 1, kind 1; the device id and
     * key are inserted without escaping, so they must not contain quotes.
     */
    private static String licenseFile(String deviceId, String key) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><license_file version=\"1.0\">"
                + "<milerio_license_list product=\"1\" kind=\"1\"><license device_id=\"" + deviceId
                + "\" hash=\"" + key + "\"/></milerio_license_list></license_file>";
    }

    /**
     * Writes the content to files/picked/name and returns its file URI, as a picker would;
     * mkdirs's result is ignored because the folder already exists after the first call.
     */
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
