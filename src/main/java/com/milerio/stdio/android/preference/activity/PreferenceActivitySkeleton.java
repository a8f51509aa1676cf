/*
 * Base for the settings screens: onCreate runs three hooks in a fixed order, inflating the layout,
 * binding listeners to the inflated preferences, then applying stored values. Subclasses fill in
 * the hooks and use the helpers here to look up preferences by key and to check edited values; on
 * bad input the helpers show a short toast and return false.
 */
package com.milerio.stdio.android.preference.activity;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.milerio.android.resources.R;
import com.milerio.stdio.util.Strings;

public abstract class PreferenceActivitySkeleton extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order matters: binding looks up preferences in the screen built by addPreferences,
        // and applyStoredValues uses the fields set while binding.
        addPreferences();
        bindPreferences(savedInstanceState, getPreferenceScreen());
        applyStoredValues();
    }

    protected abstract void addPreferences();

    protected abstract void bindPreferences(Bundle savedInstanceState, PreferenceScreen preferenceScreen);

    protected abstract void applyStoredValues();

    /**
     * Returns null when the key is not on the screen; a null listener argument leaves that
     * listener unset.
     */
    protected Preference bindPreference(PreferenceScreen preferenceScreen, String key,
            Preference.OnPreferenceChangeListener changeListener, Preference.OnPreferenceClickListener clickListener) {
        Preference preference = preferenceScreen.findPreference(key);
        if (preference != null) {
            if (clickListener != null)
                preference.setOnPreferenceClickListener(clickListener);

            if (changeListener != null)
                preference.setOnPreferenceChangeListener(changeListener);
        }

        return preference;
    }

    protected boolean validateNotBlank(Object newValue) {
        // The cast throws ClassCastException for a value that is not a String, so this helper only
        // suits text preferences.
        String valueString = (String) newValue;

        if (Strings.isBlank(valueString)) {
            Toast.makeText(this, getString(R.string.msg_value_required), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Both bounds are inclusive, so with 1 and 65535, "1" passes and "65536" fails. Blank input is
     * rejected first by validateNotBlank, which shows its own toast, so each bad value produces
     * only one message.
     */
    protected boolean validateIntRange(Object newValue, int lower, int upper) {
        if (validateNotBlank(newValue)) {
            String valueString = (String) newValue;

            boolean valid = true;
            try {
                int intValue = Integer.parseInt(valueString);
                if (intValue < lower || intValue > upper)
                    valid = false;
            } catch (NumberFormatException e) {
                valid = false;
            }

            if (!valid) {
                Toast
                        .makeText(this, String.format(getString(R.string.msg_invalid_number), valueString),
                                Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        }

        return false;
    }

}
