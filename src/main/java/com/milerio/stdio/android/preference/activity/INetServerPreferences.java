/*
 * Settings screen for a server device that adds a validated port field to the settings it inherits
 * from DevicePreferences. Changes to the port go to onPreferenceChange, which checks the range,
 * updates the summary and stores the value; every other key is passed up to the parent class. When
 * the screen opens, applyStoredValues runs the same check on the saved port so that its summary
 * shows.
 */
package com.milerio.stdio.android.preference.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.milerio.android.resources.R;

public class INetServerPreferences extends DevicePreferences implements Preference.OnPreferenceChangeListener {

    private EditTextPreference portPreference;

    @Override
    protected void addPreferences() {
        addPreferencesFromResource(R.layout.inet_server_preferences);
    }

    @Override
    protected void bindPreferences(Bundle savedInstanceState, PreferenceScreen preferenceScreen) {
        super.bindPreferences(savedInstanceState, preferenceScreen);

        // Stays null if the inflated layout has no such key; the null check in applyStoredValues
        // relies on that.
        portPreference = (EditTextPreference) bindPreference(preferenceScreen, "STDIO.SERVER_PORT", this, null);
    }

    @Override
    protected void applyStoredValues() {
        super.applyStoredValues();

        SharedPreferences prefs = getPreferenceManager().getDefaultSharedPreferences(this);

        // Trigger the preference change listener manually so the stored value is validated and shown
        if (portPreference != null) {
            onPreferenceChange(portPreference, prefs.getString("STDIO.SERVER_PORT", null));
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        boolean changed = true;

        if (preference == portPreference) {
            // The range is inclusive: "8080" is accepted, while "0", "70000" and "abc" are
            // rejected, and returning false keeps the previous value.
            changed = validateIntRange(newValue, 1, 65535);
            if (changed) {
                preference.setSummary((String) newValue);
                storeValue(preference.getKey(), newValue);
            }
        } else {
            changed = super.onPreferenceChange(preference, newValue);
        }

        return changed;
    }

}
