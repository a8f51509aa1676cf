/*
 * Keeps one data-source device in the default shared preferences under the STDIO.* keys, and
 * converts a device to a comma-separated FieldStream text and back. load and save map each kind of
 * transport settings to its own keys and leave the keys of other kinds untouched. encode and
 * decode write and read the same field order, so any new field must be added to both in the same
 * position. Format problems are reported as InvalidSettingsFormatException.
 */
package com.milerio.stdio.android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.milerio.stdio.BufferPolicy;
import com.milerio.stdio.FieldStream;
import com.milerio.stdio.datasource.DatasourceType;
import com.milerio.stdio.device.DatasourceDevice;
import com.milerio.stdio.exception.InvalidSettingsFormatException;
import com.milerio.stdio.transport.BluetoothSettings;
import com.milerio.stdio.transport.NetworkSettings;
import com.milerio.stdio.transport.SslOptions;
import com.milerio.stdio.transport.TransportSettings;
import com.milerio.stdio.transport.WebSocketClientConfig;
import com.milerio.stdio.transport.WebSocketServerConfig;
import com.milerio.stdio.util.Strings;

/**
 * Stores the device in the app's default preferences under the STDIO.* keys that the device
 * settings screens edit, and turns a device into text and back for the service.
 */
public class DeviceSettingsCodec {

    /**
     * These keys are shared with the device settings screens, so renaming one orphans the values
     * already stored.
     */
    public static final String KEY_DEVICE_TYPE = "STDIO.DEVICE_TYPE";
    public static final String KEY_BT_DEVICE_ADDRESS = "STDIO.BT_DEVICE_ADDRESS";
    public static final String KEY_BT_SERVICE_UUID = "STDIO.BT_SERVICE_UUID";
    public static final String KEY_SERVER_ADDRESS = "STDIO.SERVER_ADDRESS";
    public static final String KEY_SERVER_PORT = "STDIO.SERVER_PORT";
    public static final String KEY_SSL_ENABLED = "STDIO.SSL_ENABLED";
    public static final String KEY_SSL_KEYSTORE_ENABLED = "STDIO.SSL_KEYSTORE_ENABLED";
    public static final String KEY_SSL_KEYSTORE_FILE = "STDIO.SSL_KEYSTORE_FILE";
    public static final String KEY_SSL_STORE_PASSWORD = "STDIO.SSL_STORE_PASSWORD";
    public static final String KEY_SSL_KEY_PASSWORD = "STDIO.SSL_KEY_PASSWORD";

    /** Must change together with the version check in decode. */
    private static final int DEVICE_VERSION = 1;

    private final SharedPreferences prefs;

    public DeviceSettingsCodec(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Reads the stored device. A missing port reads as 0, which leaves a network device not
     * configured.
     *
     * @throws InvalidSettingsFormatException when no device type or an unknown one is stored, or a
     *             port is not a number
     */
    public DatasourceDevice load() throws InvalidSettingsFormatException {
        // With no type stored, parseType gets null and throws UNKNOWN_DATASOURCE_TYPE. The
        // settings object comes from the device built for that type.
        DatasourceDevice device = new DatasourceDevice(parseType(prefs.getString(KEY_DEVICE_TYPE, null)));
        TransportSettings settings = device.getSettings();

        if (settings instanceof BluetoothSettings) {
            BluetoothSettings bluetooth = (BluetoothSettings) settings;
            bluetooth.setDeviceAddress(getText(KEY_BT_DEVICE_ADDRESS));
            // The UUID is set only when one is stored, so otherwise the settings keep their own
            // default.
            if (getText(KEY_BT_SERVICE_UUID) != null) {
                bluetooth.setServiceUuid(getText(KEY_BT_SERVICE_UUID));
            }
        }
        if (settings instanceof NetworkSettings) {
            NetworkSettings network = (NetworkSettings) settings;
            network.setAddress(getText(KEY_SERVER_ADDRESS));
            try {
                // The port is stored as text. A missing key parses as 0, while a blank or
                // non-numeric value throws.
                network.setPort(Integer.parseInt(prefs.getString(KEY_SERVER_PORT, "0")));
            } catch (NumberFormatException e) {
                throw new InvalidSettingsFormatException(InvalidSettingsFormatException.Error.INVALID_STRING_FORMAT, e);
            }
        }
        // The options are built for every type, but only the two WebSocket configurations below
        // receive them. The keystore file counts only when the keystore flag is on.
        SslOptions options = new SslOptions(prefs.getBoolean(KEY_SSL_ENABLED, false),
                prefs.getBoolean(KEY_SSL_KEYSTORE_ENABLED, false) ? getText(KEY_SSL_KEYSTORE_FILE) : null,
                getText(KEY_SSL_KEY_PASSWORD));
        if (settings instanceof WebSocketClientConfig) {
            ((WebSocketClientConfig) settings).setOptions(options);
        }
        if (settings instanceof WebSocketServerConfig) {
            ((WebSocketServerConfig) settings).setOptions(options);
        }
        return device;
    }

    /**
     * Stores the device type and the settings of its transport. Keys of other types keep their
     * values.
     */
    public void save(DatasourceDevice device) {
        SharedPreferences.Editor editor = prefs.edit();
        TransportSettings settings = device.getSettings();

        // The type is stored by its enum name, which is the form parseType reads back.
        editor.putString(KEY_DEVICE_TYPE, device.getType().name());
        if (settings instanceof BluetoothSettings) {
            editor.putString(KEY_BT_DEVICE_ADDRESS, ((BluetoothSettings) settings).getDeviceAddress());
            editor.putString(KEY_BT_SERVICE_UUID, ((BluetoothSettings) settings).getServiceUuid());
        }
        if (settings instanceof NetworkSettings) {
            editor.putString(KEY_SERVER_ADDRESS, ((NetworkSettings) settings).getAddress());
            // The port is stored as decimal text, for example 8080 as "8080", to match the
            // parseInt in load.
            editor.putString(KEY_SERVER_PORT, String.valueOf(((NetworkSettings) settings).getPort()));
        }
        SslOptions options = null;
        if (settings instanceof WebSocketClientConfig) {
            options = ((WebSocketClientConfig) settings).getOptions();
        }
        if (settings instanceof WebSocketServerConfig) {
            options = ((WebSocketServerConfig) settings).getOptions();
        }
        // Without options the SSL keys keep their earlier values.
        if (options != null) {
            editor.putBoolean(KEY_SSL_ENABLED, options.isEnabled());
            editor.putBoolean(KEY_SSL_KEYSTORE_ENABLED, options.hasCertificate());
            editor.putString(KEY_SSL_KEYSTORE_FILE, options.getCertificate());
            editor.putString(KEY_SSL_KEY_PASSWORD, options.getPassword());
        }
        // commit writes synchronously, so a load right after save sees the new values.
        editor.commit();
    }

    /**
     * Text form: device version, device count (always 1), type, buffer size, buffer policy, then
     * the transport settings with their data version.
     */
    public static String encode(DatasourceDevice device) {
        // For example, a buffer size of 1024 gives "1,1,<type>,1024,<policy>," followed by the
        // settings fields.
        FieldStream stream = new FieldStream();
        stream.writeInt(DEVICE_VERSION);
        // The device count is always 1, and decode rejects any other value.
        stream.writeInt(1);
        stream.writeString(device.getType().name());
        stream.writeInt(device.getBufferSize());
        stream.writeString(device.getBufferPolicy().name());
        // When a type has no settings nothing more is written, and decode likewise skips reading
        // settings for such a device.
        if (device.getSettings() != null) {
            device.getSettings().write(stream);
        }
        return stream.toString();
    }

    public static DatasourceDevice decode(String text) throws InvalidSettingsFormatException {
        FieldStream stream = new FieldStream(text);
        // The checks follow encode's order. A missing or non-numeric field fails inside readInt
        // before any comparison.
        if (stream.readInt() != DEVICE_VERSION) {
            throw new InvalidSettingsFormatException(InvalidSettingsFormatException.Error.UNKNOWN_DEVICE_VERSION);
        }
        if (stream.readInt() != 1) {
            throw new InvalidSettingsFormatException(InvalidSettingsFormatException.Error.WRONG_OR_MISSING_DEVICE_COUNT);
        }
        DatasourceDevice device = new DatasourceDevice(parseType(stream.readString()));
        device.setBufferSize(stream.readInt());
        try {
            // A null field becomes "null", which valueOf rejects, so it is reported as a format
            // error.
            device.setBufferPolicy(BufferPolicy.valueOf(String.valueOf(stream.readString())));
        } catch (IllegalArgumentException e) {
            throw new InvalidSettingsFormatException(InvalidSettingsFormatException.Error.INVALID_STRING_FORMAT, e);
        }
        if (device.getSettings() != null) {
            device.getSettings().read(stream);
        }
        return device;
    }

    private static DatasourceType parseType(String name) throws InvalidSettingsFormatException {
        try {
            // Enum names are case-sensitive, and a null name becomes "null", which matches no
            // constant.
            return DatasourceType.valueOf(String.valueOf(name));
        } catch (IllegalArgumentException e) {
            throw new InvalidSettingsFormatException(InvalidSettingsFormatException.Error.UNKNOWN_DATASOURCE_TYPE, e);
        }
    }

    /** A blank value reads as null. */
    private String getText(String key) {
        String value = prefs.getString(key, null);
        // A blank value counts as unset, so clearing a field on the settings screen makes load
        // fall back to defaults.
        return Strings.isBlank(value) ? null : value;
    }

}
