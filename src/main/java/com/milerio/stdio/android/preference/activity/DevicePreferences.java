package com.milerio.stdio.android.preference.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.milerio.stdio.android.preference.DeviceSettingsCodec;
import com.milerio.stdio.datasource.DatasourceType;

/**
 * Base of the device settings screens. Handles the device type, and stores every accepted value
 * in the default preferences, where {@link DeviceSettingsCodec} reads the device from.
 */
public abstract class DevicePreferences extends PreferenceActivitySkeleton implements Preference.OnPreferenceChangeListener {

    private ListPreference deviceTypePreference;

    @Override
    protected void bindPreferences(Bundle savedInstanceState, PreferenceScreen preferenceScreen) {
        deviceTypePreference = (ListPreference) bindPreference(preferenceScreen, DeviceSettingsCodec.KEY_DEVICE_TYPE, this, null);
    }

    @Override
    protected void applyStoredValues() {
        SharedPreferences prefs = getPreferenceManager().getDefaultSharedPreferences(this);

        if (deviceTypePreference != null) {
            onPreferenceChange(deviceTypePreference, prefs.getString(DeviceSettingsCodec.KEY_DEVICE_TYPE, DatasourceType.BLUETOOTH_CLIENT.name()));
        }
    }

    /**
     * Only a type the list offers is accepted.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == deviceTypePreference) {
            int index = deviceTypePreference.findIndexOfValue((String) newValue);
            if (index < 0) {
                return false;
            }
            preference.setSummary(deviceTypePreference.getEntries()[index]);
            storeValue(preference.getKey(), newValue);
        }
        return true;
    }

    /**
     * Checkbox values are stored as booleans, all others as text.
     */
    protected void storeValue(String key, Object value) {
        SharedPreferences.Editor editor = getPreferenceManager().getDefaultSharedPreferences(this).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

}
