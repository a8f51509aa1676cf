/*
 * Drives the license check of the app's billing environment through managed app restrictions,
 * which are set on Robolectric's RestrictionsManager. After each change the test waits for the
 * MOAS_LICENSE_READ broadcast and then reads billing.getLicenseResult(). A TIabBroadcastReceiver
 * is registered before each test and unregistered after it, and it records every broadcast action
 * into a list that awaitResult polls. One test stores an activation code and checks the request
 * the local activation server receives and the refused result. The other test writes a license
 * file and sets a managed license, then checks that the managed license wins and that its status
 * is reported through KeyedAppStatesReporter.
 */
package com.milerio.license2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;

import androidx.enterprise.feedback.KeyedAppState;
import androidx.enterprise.feedback.KeyedAppStatesReporter;

import com.milerio.android.TApplication;
import com.milerio.android.commons.R;
import com.milerio.android.license.LicenseTestSupport;
import com.milerio.android.vending.billing.BillingEnvironment;
import com.milerio.android.vending.billing.LicenseResponse.ConnectionStatus;
import com.milerio.android.vending.billing.LicenseResult;
import com.milerio.android.vending.billing.LicenseStatusHelper.LicenseSource;
import com.milerio.android.vending.billing.LicenseStatusHelper.LicenseStatus;
import com.milerio.android.vending.billing.TIabBroadcastReceiver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import com.milerio.inventory.android.InventoryApplication;
import org.robolectric.annotation.Config;

/**
 * The license check of the billing environment (LicenseTask) of an app with billing: sources in their
 * order, the activation server (its stand-in refuses), the cached state, the broadcast and the state
 * reported to the EMM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = InventoryApplication.class)
public class LicenseTaskTest {

    private TApplication app;
    private BillingEnvironment billing;
    /**
     * Broadcast actions in the order the receiver delivers them; tests clear this list to wait
     * only for later broadcasts.
     */
    private final List<TIabBroadcastReceiver.BroadcastAction> broadcasts = new ArrayList<>();
    private TIabBroadcastReceiver receiver;

    @Before
    public void start() throws Exception {
        app = (TApplication) RuntimeEnvironment.getApplication();
        billing = app.getBillingHelper();
        // Only actions are recorded; receiver errors are ignored.
        receiver = new TIabBroadcastReceiver(app, new TIabBroadcastReceiver.Listener() {
            @Override
            public void onAction(TIabBroadcastReceiver.BroadcastAction action) {
                broadcasts.add(action);
            }

            @Override
            public void onError(String message) {
            }
        });
        // The receiver is registered before either test starts a license check, so broadcasts from
        // the check are captured.
        receiver.register();
    }

    @After
    public void stop() {
        receiver.unregister();
    }

    @Test
    public void storedActivationCodeIsCheckedAtTheStartAndRefusedByTheServer() throws Exception {
        // The activation code is nested in a bundle under the "milerio.activation" restriction
        // key.
        Bundle activation = new Bundle();
        activation.putString("activationCode", "ACTIVATE-1234");
        Bundle restrictions = new Bundle();
        restrictions.putBundle("milerio.activation", activation);
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(restrictions);

        // The try-with-resources block closes the server after the assertions have run.
        try (ActivationServerStandIn server = ActivationServerStandIn.start(app)) {
            // The check starts after the restrictions are set, so it reads the activation code at
            // start.
            LicenseTestSupport.start();
            LicenseResult result = awaitResult();

            // The first request path must begin with "/toas-01.ashx?code=ACTIVATE-1234&". The path
            // itself is also the failure message.
            assertTrue(server.getRequests().get(0), server.getRequests().get(0).startsWith("/toas-01.ashx?code=ACTIVATE-1234&"));
            // A refusal yields a null license value and Invalid status. The connection state is
            // still ResponseReceived because the server did answer.
            assertNull(result.getResponse().getValue());
            assertEquals(LicenseStatus.Invalid, result.getStatus());
            assertEquals(ConnectionStatus.ResponseReceived, result.getState());
            // Reading the activation code raises its own broadcast as well as MOAS_LICENSE_READ.
            assertTrue(broadcasts.contains(TIabBroadcastReceiver.BroadcastAction.MOAS_ACTIVATION_CODE_READ));
        }
    }

    @Test
    public void managedLicenseComesBeforeTheLicenseFileAndIsReported() throws Exception {
        // The first check runs without any managed license. Clearing the list afterwards makes
        // awaitResult wait for the result of the restriction change rather than this first result.
        LicenseTestSupport.start();
        broadcasts.clear();
        // The license file is written for this device's identifier, so it would apply; the result
        // shows that the managed license takes precedence.
        writeLicenseFile(app.getDeviceIdentifier());
        Bundle license = new Bundle();
        license.putString("licenseKey_deviceIndependent", "QUJDREVGR0hJSktMTU5PUA==");
        license.putString("licensee", "ACME");
        Bundle restrictions = new Bundle();
        restrictions.putBundle("milerio.license_deviceIndependent", license);
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(restrictions);

        // The managed configuration changes while the app runs
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        LicenseResult result = awaitResult();

        // The kind LicenseConfig and the returned key show that the managed restriction was used,
        // not license.xml.
        assertEquals(LicenseSource.LicenseConfig, result.getKind());
        assertEquals("QUJDREVGR0hJSktMTU5PUA==", result.getResponse().getValue());
        assertEquals(LicenseStatus.Invalid, result.getStatus());
        // The status text reported under the restriction's key equals R.string.status_invalid. If
        // several reports exist, the last one counts.
        assertEquals(app.getString(R.string.status_invalid), lastReport("milerio.license_deviceIndependent"));
    }

    private LicenseResult awaitResult() throws InterruptedException {
        // Blocks in LicenseTestSupport.idleUntil until MOAS_LICENSE_READ has been recorded, then
        // reads the result the billing environment holds.
        LicenseTestSupport.idleUntil(() -> broadcasts.contains(TIabBroadcastReceiver.BroadcastAction.MOAS_LICENSE_READ));
        return billing.getLicenseResult();
    }

    private void writeLicenseFile(String deviceId) throws IOException {
        // Creates or overwrites license.xml in the cache directory with a single license entry for
        // the given device id.
        try (Writer out = new FileWriter(new File(app.getCacheDir(), "license.xml"))) {
            out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?><license_file version=\"1.0\">"
                    + "<milerio_license_list product=\"1\" kind=\"1\"><license device_id=\"" + deviceId
                    + "\" hash=\"RklMRUtFWUZJTEVLRVk=\"/></milerio_license_list></license_file>");
        }
    }

    /**
     * Scans every reported state and keeps the message of the last one with that key. For example,
     * two reports for the key return the second one's message, and no report returns null.
     */
    private static String lastReport(String key) {
        String message = null;
        for (KeyedAppState state : KeyedAppStatesReporter.getReported()) {
            if (key.equals(state.getKey())) {
                message = state.getMessage();
            }
        }
        return message;
    }
}
