/*
 * Robolectric tests of settings pushed through Android managed configurations: the helper stores a
 * preferences XML in the app's restrictions, broadcasts that they changed and runs the main
 * looper, then each test checks the applied preference, the toast shown and the last state
 * reported under the settings key. One test applies a valid file; the other sends truncated XML
 * and expects failure messages.
 */
package com.milerio.android.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.enterprise.feedback.KeyedAppState;
import androidx.enterprise.feedback.KeyedAppStatesReporter;

import com.milerio.android.TApplication;
import com.milerio.inventory.android.InventoryApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = InventoryApplication.class)
public class ManagedSettingsTest {

    private final TApplication app = (TApplication) RuntimeEnvironment.getApplication();

    @Test
    public void managedSettingsAreAppliedAndReported() {
        manage("<?xml version='1.0' encoding='UTF-8' ?><preference_file version=\"1.0\"><milerio_preferences product=\"1\">"
                + "<setting name=\"BLUETOOTH_DEVICE_ENABLED\">false</setting></milerio_preferences></preference_file>");

        // Expects the value from the XML, false, to be stored in the app's preferences.
        assertEquals(Boolean.FALSE, app.getPreferences().getBooleanOrNull("BLUETOOTH_DEVICE_ENABLED", null));
        assertEquals("Settings applied", ShadowToast.getTextOfLatestToast());
        assertEquals("Settings imported successfully.", lastReport().getMessage());
    }

    @Test
    public void brokenManagedSettingsAreReportedAsFailed() {
        manage("<preference_file version=\"1.0\"><milerio_preferences");

        String message = lastReport().getMessage();
        // The message is passed as the assertion text so a failing run shows the actual report;
        // only the prefix is checked because the error text that follows it varies.
        assertTrue(message, message.startsWith("Settings import failed: Error occurred: "));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Settings import failed: Error occurred: "));
    }

    /** The EMM sets the app's restrictions and tells the app that they changed. */
    private void manage(String preferencesXml) {
        Bundle settings = new Bundle();
        settings.putString("preferencesXml", preferencesXml);
        Bundle restrictions = new Bundle();
        // The XML sits in a nested bundle under the settings key, the same key lastReport filters
        // on.
        restrictions.putBundle("milerio.settings", settings);
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(restrictions);
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        // Runs the broadcast receiver and any work it posts before the test checks the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last state reported about the settings (the licence reports under other keys). */
    private static KeyedAppState lastReport() {
        KeyedAppState last = null;
        // Keeps overwriting with each match, so earlier reports under the same key are ignored.
        for (KeyedAppState state : KeyedAppStatesReporter.getReported()) {
            if ("milerio.settings".equals(state.getKey())) {
                last = state;
            }
        }
        // Fails the test when nothing was reported under the settings key.
        assertNotNull(last);
        return last;
    }
}
