package com.milerio.android.preference;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A multi select list whose values are persisted as one string, the values joined by ';'.
 */
public class MultiSelectListPreference {

    private static final String SEPARATOR = ";";

    /**
     * @return The values stored under the key, or null when the key is not set.
     */
    public static Set<String> getValues(SharedPreferences preferences, String key) {
        String persisted = preferences.getString(key, null);
        if (persisted == null) {
            return null;
        }
        Set<String> values = new LinkedHashSet<>();
        if (!persisted.isEmpty()) {
            values.addAll(Arrays.asList(persisted.split(SEPARATOR)));
        }
        return values;
    }

    public static String toPersistedString(Set<String> values) {
        return TextUtils.join(SEPARATOR, values);
    }
}
