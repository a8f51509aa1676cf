/*
 * Registers each STDIO device-setting key with its data type on a single lazily created filter,
 * and the base class works from these fields. A constructor that throws leaves the instance unset,
 * so a later getInstance call tries again.
 */
package com.milerio.stdio.android.preference;

import com.milerio.android.preference.PreferenceException;
import com.milerio.android.preference.PreferenceFilterBase;

/**
 * Copies the device settings (the STDIO.* keys of {@link DeviceSettingsCodec}) between the
 * preferences and the settings files.
 */
public class StdioPreferences extends PreferenceFilterBase {

    private static StdioPreferences instance = null;

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized StdioPreferences getInstance() throws PreferenceException {
        if (instance == null) {
            instance = new StdioPreferences();
        }
        return instance;
    }

    private StdioPreferences() throws PreferenceException {
        super("STDIO", "STDIO.VERSION", 1);

        addField(DeviceSettingsCodec.KEY_DEVICE_TYPE, DataType.DT_STRING);
        addField(DeviceSettingsCodec.KEY_BT_DEVICE_ADDRESS, DataType.DT_STRING);
        addField(DeviceSettingsCodec.KEY_BT_SERVICE_UUID, DataType.DT_STRING);
        addField(DeviceSettingsCodec.KEY_SERVER_ADDRESS, DataType.DT_STRING);
        // The port is registered as text because the settings screens store every non-checkbox
        // value as a string.
        addField(DeviceSettingsCodec.KEY_SERVER_PORT, DataType.DT_STRING);
        // Only the two SSL switches are booleans.
        addField(DeviceSettingsCodec.KEY_SSL_ENABLED, DataType.DT_BOOLEAN);
        addField(DeviceSettingsCodec.KEY_SSL_KEYSTORE_ENABLED, DataType.DT_BOOLEAN);
        addField(DeviceSettingsCodec.KEY_SSL_KEYSTORE_FILE, DataType.DT_STRING);
        addField(DeviceSettingsCodec.KEY_SSL_STORE_PASSWORD, DataType.DT_STRING);
        addField(DeviceSettingsCodec.KEY_SSL_KEY_PASSWORD, DataType.DT_STRING);
    }

}
