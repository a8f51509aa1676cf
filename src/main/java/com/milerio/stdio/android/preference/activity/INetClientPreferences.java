/*
 * Adds server address and port edit fields to the device settings screen. bindPreferences binds
 * them to this listener after the parent binds the device type. applyStoredValues replays the
 * stored values through onPreferenceChange, which checks each value, shows it as the summary and
 * stores it if accepted, and hands every other preference to the parent.
 */
package com.milerio.stdio.android.preference.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

/**
 * Adds the server address and port to the device settings. Every other key is handled by
 * DevicePreferences.
 */
public abstract class INetClientPreferences extends DevicePreferences implements Preference.OnPreferenceChangeListener {

    private EditTextPreference addressPreference;
    private EditTextPreference portPreference;

    @Override
    protected void bindPreferences(Bundle savedInstanceState, PreferenceScreen preferenceScreen) {
        // The parent binds the device type first, so that field gets the same listener.
        super.bindPreferences(savedInstanceState, preferenceScreen);

        addressPreference = (EditTextPreference) bindPreference(preferenceScreen, "STDIO.SERVER_ADDRESS", this, null);
        portPreference = (EditTextPreference) bindPreference(preferenceScreen, "STDIO.SERVER_PORT", this, null);
    }

    @Override
    protected void applyStoredValues() {
        super.applyStoredValues();

        SharedPreferences prefs = getPreferenceManager().getDefaultSharedPreferences(this);

        // The stored values go through the same checks, so their summaries show them on open.
        if (addressPreference != null) {
            // A rejected or missing stored value leaves the summary and the stored value as they
            // were.
            onPreferenceChange(addressPreference, prefs.getString("STDIO.SERVER_ADDRESS", null));
        }
        if (portPreference != null) {
            onPreferenceChange(portPreference, prefs.getString("STDIO.SERVER_PORT", null));
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        boolean changed = true;

        if (preference == addressPreference) {
            changed = validateNotBlank(newValue);
        } else if (preference == portPreference) {
            // Port 0 is outside this range, and Device also refuses to start a network device
            // whose port is 0.
            changed = validateIntRange(newValue, 1, 65535);
        } else {
            // Returns the parent's result directly, so the summary and store steps below run only
            // for the address and port.
            return super.onPreferenceChange(preference, newValue);
        }

        if (changed) {
            preference.setSummary((String) newValue);
            storeValue(preference.getKey(), newValue);
        }
        return changed;
    }

}
