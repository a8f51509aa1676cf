/*
 * Settings screen for a websocket server that adds an SSL switch and two passwords to the port
 * settings of INetServerPreferences. Both password fields depend directly on the SSL checkbox, so
 * they are disabled together while it is unchecked. Their changes go through onPreferenceChange,
 * which stores them and shows a fixed mask as the summary; the port and any other keys are handled
 * further up the class chain.
 */
package com.milerio.stdio.android.preference.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.milerio.android.resources.R;

public class WebsocketServerPreferences extends INetServerPreferences {

    private CheckBoxPreference sslEnabledPreference;
    private EditTextPreference keyPasswordPreference;
    private EditTextPreference storePasswordPreference;

    @Override
    protected void addPreferences() {
        addPreferencesFromResource(R.layout.websocket_server_preferences);
    }

    @Override
    protected void bindPreferences(Bundle savedInstanceState, PreferenceScreen preferenceScreen) {
        // Binds the port preference first, so the parent's onPreferenceChange can match it when
        // calls are delegated.
        super.bindPreferences(savedInstanceState, preferenceScreen);

        sslEnabledPreference = (CheckBoxPreference) bindPreference(preferenceScreen,
                "STDIO.SSL_ENABLED", this, null);

        storePasswordPreference = (EditTextPreference) bindPreference(preferenceScreen,
                "STDIO.SSL_STORE_PASSWORD", this, null);
        if (storePasswordPreference != null)
            storePasswordPreference.setDependency("STDIO.SSL_ENABLED");

        keyPasswordPreference = (EditTextPreference) bindPreference(preferenceScreen,
                "STDIO.SSL_KEY_PASSWORD", this, null);
        if (keyPasswordPreference != null)
            keyPasswordPreference.setDependency("STDIO.SSL_ENABLED");
    }

    @Override
    protected void applyStoredValues() {
        // The parent checks the stored port again before the password summaries are set.
        super.applyStoredValues();

        SharedPreferences prefs = getPreferenceManager().getDefaultSharedPreferences(this);

        // Trigger the preference change listeners manually so the summaries follow the stored values
        if (storePasswordPreference != null) {
            // getString returns null for a password that was never saved; TextUtils.isEmpty(null)
            // is true, so the summary is cleared rather than masked.
            onPreferenceChange(storePasswordPreference, prefs.getString("STDIO.SSL_STORE_PASSWORD", null));
        }
        if (keyPasswordPreference != null) {
            onPreferenceChange(keyPasswordPreference, prefs.getString("STDIO.SSL_KEY_PASSWORD", null));
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        boolean changed = true;

        // The SSL flag is stored as given, and the change is always accepted.
        if (preference == sslEnabledPreference) {
            storeValue(preference.getKey(), newValue);
        } else if (preference == storePasswordPreference) {
            // Passwords are accepted without validation, including empty ones, and the change is
            // always allowed. The summary shows a mask, never the password.
            preference.setSummary(TextUtils.isEmpty((String) newValue) ? null : "********");
            storeValue(preference.getKey(), newValue);
        } else if (preference == keyPasswordPreference) {
            // Same masking rule as the store password: any non-empty value, even a single
            // character, shows the same eight asterisks.
            preference.setSummary(TextUtils.isEmpty((String) newValue) ? null : "********");
            storeValue(preference.getKey(), newValue);
        } else {
            changed = super.onPreferenceChange(preference, newValue);
        }

        return changed;
    }

}
