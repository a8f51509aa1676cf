/*
 * Settings screen for a websocket client that adds SSL options on top of the inherited client
 * settings. Binding chains the enablement: the keystore checkbox depends on the SSL checkbox, and
 * the keystore file field depends on the keystore checkbox, so the file field can only be edited
 * when both are checked. Checkbox changes are stored as they come, the file path must not be
 * blank, and any other key goes up to INetClientPreferences.
 */
package com.milerio.stdio.android.preference.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.milerio.android.resources.R;

public class WebsocketClientPreferences extends INetClientPreferences {

    private CheckBoxPreference sslEnabledPreference;
    private CheckBoxPreference sslKeystoreEnabledPreference;
    private EditTextPreference sslKeystoreFilePreference;

    @Override
    protected void addPreferences() {
        addPreferencesFromResource(R.layout.websocket_client_preferences);
    }

    @Override
    protected void bindPreferences(Bundle savedInstanceState, PreferenceScreen preferenceScreen) {
        super.bindPreferences(savedInstanceState, preferenceScreen);

        sslEnabledPreference = (CheckBoxPreference) bindPreference(preferenceScreen,
                "STDIO.SSL_ENABLED", this, null);

        sslKeystoreEnabledPreference = (CheckBoxPreference) bindPreference(preferenceScreen,
                "STDIO.SSL_KEYSTORE_ENABLED", this, null);
        // Android disables this checkbox while the SSL checkbox is unchecked.
        if (sslKeystoreEnabledPreference != null)
            sslKeystoreEnabledPreference.setDependency("STDIO.SSL_ENABLED");

        sslKeystoreFilePreference = (EditTextPreference) bindPreference(preferenceScreen,
                "STDIO.SSL_KEYSTORE_FILE", this, null);
        if (sslKeystoreFilePreference != null)
            sslKeystoreFilePreference.setDependency("STDIO.SSL_KEYSTORE_ENABLED");
    }

    @Override
    protected void applyStoredValues() {
        super.applyStoredValues();

        SharedPreferences prefs = getPreferenceManager().getDefaultSharedPreferences(this);

        // Trigger the preference change listener manually so the stored value is validated and shown
        if (sslKeystoreFilePreference != null) {
            // Only the file path is checked again here; the checkboxes need no summary. A stored
            // path that fails validateNotBlank shows its toast as soon as the screen opens.
            onPreferenceChange(sslKeystoreFilePreference, prefs.getString("STDIO.SSL_KEYSTORE_FILE", null));
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        boolean changed = true;

        // Checkbox values are stored without any check, and the change is always accepted.
        if (preference == sslEnabledPreference) {
            storeValue(preference.getKey(), newValue);
        } else if (preference == sslKeystoreEnabledPreference) {
            storeValue(preference.getKey(), newValue);
        } else if (preference == sslKeystoreFilePreference) {
            // A blank path is refused and the previous value stays.
            changed = validateNotBlank(newValue);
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
