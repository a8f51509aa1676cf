/*
 * Checks DeviceSettingsCodec in two roles: as a text encoder and decoder, and as a store in the
 * default SharedPreferences. A configured WebSocket client device must match after an
 * encode/decode round trip, a copy construction, and a save/load cycle. Malformed text or
 * unreadable stored values must raise InvalidSettingsFormatException with a specific Error. Two
 * further tests cover a StdIOResultTO with null bytes crossing a Parcel, and the masked SSL
 * password summaries in WebsocketServerPreferences.
 */
package com.milerio.stdio.android.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.milerio.stdio.android.StdIOResultTO;
import com.milerio.stdio.android.preference.activity.WebsocketServerPreferences;
import com.milerio.stdio.datasource.DatasourceType;
import com.milerio.stdio.device.DatasourceDevice;
import com.milerio.stdio.exception.InvalidSettingsFormatException;
import com.milerio.stdio.transport.SslOptions;
import com.milerio.stdio.transport.WebSocketClientConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsCodecTest {

    @Test
    public void deviceSurvivesTextAndPreferences() throws Exception {
        DatasourceDevice device = new DatasourceDevice(DatasourceType.WEBSOCKET_CLIENT);
        WebSocketClientConfig config = (WebSocketClientConfig) device.getSettings();
        // The encoded text is comma-separated (the refusal test edits its "1,1," prefix), so an
        // address holding a comma tests that values round-trip intact.
        config.setAddress("localhost/scan,1");
        config.setPort(8025);
        config.setOptions(new SslOptions(true, "/data/keys.p12", null));

        // matches compares the device's settings; each line here must give an equal device.
        assertTrue(device.matches(DeviceSettingsCodec.decode(DeviceSettingsCodec.encode(device))));
        assertTrue(device.matches(new DatasourceDevice(device)));

        DeviceSettingsCodec codec = new DeviceSettingsCodec(RuntimeEnvironment.getApplication());
        codec.save(device);
        DatasourceDevice loaded = codec.load();
        assertTrue(device.matches(loaded));
        // With SSL enabled the URI uses wss. The address splits into host "localhost" and path
        // "/scan,1", with port 8025 placed between them.
        assertEquals("wss://localhost:8025/scan,1", ((WebSocketClientConfig) loaded.getSettings()).getUri().toString());

        // config is the live settings of the original device, so changing its port must make the
        // loaded copy differ. This shows that load returned a separate object.
        config.setPort(8026);
        assertFalse(device.matches(loaded));
        assertFalse(device.matches(null));
    }

    @Test
    public void invalidSettingsAreRefused() {
        // A default server device is encoded once, and each case below breaks a single part of
        // that text.
        String valid = DeviceSettingsCodec.encode(new DatasourceDevice(DatasourceType.WEBSOCKET_SERVER));
        // Replaces the leading device version with 2.
        assertInvalid(InvalidSettingsFormatException.Error.UNKNOWN_DEVICE_VERSION, "2" + valid.substring(1));
        // Changes the device count from 1 to 2.
        assertInvalid(InvalidSettingsFormatException.Error.WRONG_OR_MISSING_DEVICE_COUNT, valid.replaceFirst("^1,1,", "1,2,"));
        assertInvalid(InvalidSettingsFormatException.Error.UNKNOWN_DATASOURCE_TYPE, valid.replace("WEBSOCKET_SERVER", "PIGEON"));
        // Changes the version number that follows GROW from 1 to 9.
        assertInvalid(InvalidSettingsFormatException.Error.UNKNOWN_DATASOURCE_VERSION, valid.replace("GROW,1,", "GROW,9,"));
        // Text that stops after the type has too few fields.
        assertInvalid(InvalidSettingsFormatException.Error.INVALID_STRING_FORMAT, "1,1,WEBSOCKET_SERVER");
        // Stored values that cannot be read: the app then saves a default device.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() writes synchronously, so load sees the values. The port "8o80" contains a
        // letter and cannot be parsed as a number.
        prefs.edit().putString("STDIO.DEVICE_TYPE", "WEBSOCKET_SERVER").putString("STDIO.SERVER_PORT", "8o80").commit();
        assertLoadFails(InvalidSettingsFormatException.Error.INVALID_STRING_FORMAT);
        // The port is still unreadable, yet the error is UNKNOWN_DATASOURCE_TYPE, so the type is
        // checked before the port.
        prefs.edit().putString("STDIO.DEVICE_TYPE", "PIGEON").commit();
        assertLoadFails(InvalidSettingsFormatException.Error.UNKNOWN_DATASOURCE_TYPE);
    }

    @Test
    public void emptyReadResultCrossesParcelAsNull() {
        Parcel parcel = Parcel.obtain();
        // Null bytes must come back as null, not as an empty array.
        new StdIOResultTO((byte[]) null).writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts where writing began.
        parcel.setDataPosition(0);
        assertNull(StdIOResultTO.CREATOR.createFromParcel(parcel).getBytes());
        parcel.recycle();
    }

    @Test
    public void sslPasswordsAreStoredButNotShown() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The password is stored before the screen is built, so the screen shows a summary for an
        // existing value.
        prefs.edit().putString("STDIO.SSL_STORE_PASSWORD", "storepass1").commit();
        PreferenceActivity screen = Robolectric.buildActivity(WebsocketServerPreferences.class).setup().get();
        // The 10-character password is shown as exactly eight asterisks, so the summary hides the
        // length.
        assertEquals("********", screen.findPreference("STDIO.SSL_STORE_PASSWORD").getSummary());
        Preference keyPassword = screen.findPreference("STDIO.SSL_KEY_PASSWORD");
        // Calling the change listener directly acts like a user edit. A true result means the
        // value is accepted, and the test shows it is stored in plain text while the summary is
        // masked.
        assertTrue(keyPassword.getOnPreferenceChangeListener().onPreferenceChange(keyPassword, "keypass2"));
        assertEquals("********", keyPassword.getSummary());
        assertEquals("keypass2", prefs.getString("STDIO.SSL_KEY_PASSWORD", null));
    }

    private static void assertLoadFails(InvalidSettingsFormatException.Error error) {
        try {
            // fail runs only if load returns without throwing.
            new DeviceSettingsCodec(RuntimeEnvironment.getApplication()).load();
            fail("loaded a device from unreadable settings");
        } catch (InvalidSettingsFormatException e) {
            assertEquals(error, e.getError());
        }
    }

    private static void assertInvalid(InvalidSettingsFormatException.Error error, String text) {
        try {
            DeviceSettingsCodec.decode(text);
            fail("decoded " + text);
        } catch (InvalidSettingsFormatException e) {
            // The text is used as the assertion message so the failing case can be identified.
            assertEquals(text, error, e.getError());
        }
    }
}
