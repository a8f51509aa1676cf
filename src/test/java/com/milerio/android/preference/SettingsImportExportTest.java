/*
 * Checks the three ways settings reach the app, all through the BLUETOOTH_DEVICE_ENABLED boolean.
 * A value exported through an ACTION_CREATE_DOCUMENT picker is read back by the import item after
 * the store is cleared. A settings.xml placed in the cache dir is applied by initPreferences and
 * renamed. Empty or broken files produce error toasts. Results are checked with getBooleanOrNull
 * and a null default, so an unset key reads as null and a stored false reads as Boolean.FALSE.
 */
package com.milerio.android.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.milerio.android.TApplication;
import com.milerio.inventory.android.InventoryApplication;
import com.milerio.inventory.android.activity.PreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(application = InventoryApplication.class)
public class SettingsImportExportTest {

    /**
     * Always written as false, so a stored value is told apart from the null returned for an unset
     * key.
     */
    static final String KEY = "BLUETOOTH_DEVICE_ENABLED";

    private final TApplication app = (TApplication) RuntimeEnvironment.getApplication();

    @Test
    public void exportedSettingsReadBackIntoAFreshApp() throws Exception {
        app.getPreferences().setBoolean(KEY, false);
        File backup = new File(app.getFilesDir(), "backup.xml");

        PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // The export item starts a document picker; sending its result back with the backup URI
        // makes the screen write there.
        screen.onPreferenceClick(screen.findPreference(PreferenceKeys.EXPORT_SETTINGS));
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        assertTrue(backup.length() > 0);

        // A fresh app: nothing stored
        app.getPreferences().getPrefs().edit().clear().commit();
        // initPreferences runs on the cleared store, and the null read below shows the key is
        // unset before the import.
        app.initPreferences();
        assertNull(app.getPreferences().getBooleanOrNull(KEY, null));

        screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        screen.onPreferenceClick(screen.findPreference(PreferenceKeys.IMPORT_FILE));
        picker = shadowOf(screen).getNextStartedActivityForResult();
        // Importing the same backup file brings the false value back, and the toast names only the
        // file name.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        assertEquals(Boolean.FALSE, app.getPreferences().getBooleanOrNull(KEY, null));
        assertEquals("Settings imported from backup.xml", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void droppedSettingsFileIsAppliedAtStartAndRenamed() throws Exception {
        File dropped = new File(app.getCacheDir(), "settings.xml");
        // A settings file for product 1 with the key set to false.
        write(dropped, settingsXml(1, "false"));

        // The settings step of the app's start
        app.initPreferences();

        assertEquals(Boolean.FALSE, app.getPreferences().getBooleanOrNull(KEY, null));
        assertFalse(dropped.exists());
        // The applied file is renamed by appending ".imported" to its path, so settings.xml
        // becomes settings.xml.imported.
        assertTrue(new File(dropped.getPath() + ".imported").exists());
        // For a dropped file the toast gives the absolute path, unlike the import toast, which
        // gives just the name.
        assertEquals("Settings loaded from " + dropped.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyOrBrokenSettingsFileIsRefusedWithItsMessage() throws Exception {
        File empty = new File(app.getFilesDir(), "empty.xml");
        write(empty, "");
        PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        screen.onPreferenceClick(screen.findPreference(PreferenceKeys.IMPORT_FILE));
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(empty)));
        // An empty file fails with nothing after the colon of the message.
        assertEquals("Import from empty.xml failed: ", ShadowToast.getTextOfLatestToast());

        // A broken dropped file stays where it is and its error is shown
        File dropped = new File(app.getCacheDir(), "settings.xml");
        // The XML stops in the middle of a tag, so parsing hits the end of the file.
        write(dropped, "<preference_file version=\"1.0\"><milerio_preferences");
        // loadPreferences is called directly with both flags true and reports the failure as
        // false; the broken file is not renamed.
        assertFalse(PreferencesAdmin.getInstance().loadPreferences(true, true));
        assertTrue(dropped.exists());
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast is passed as the assertion message so that a mismatch shows it; only its
        // prefix is pinned.
        assertTrue(toast, toast.startsWith("Settings from " + dropped.getAbsolutePath()
                + " could not be loaded: Error occurred: Unexpected EOF"));
    }

    /**
     * The product number and value are inserted without escaping, as is the KEY name.
     */
    static String settingsXml(int product, String value) {
        return "<?xml version='1.0' encoding='UTF-8' ?><preference_file version=\"1.0\"><milerio_preferences product=\""
                + product + "\"><setting name=\"" + KEY + "\">" + value + "</setting></milerio_preferences></preference_file>";
    }

    /**
     * FileWriter replaces any earlier content of the file and uses the platform's default charset.
     */
    private static void write(File file, String text) throws IOException {
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
    }
}
