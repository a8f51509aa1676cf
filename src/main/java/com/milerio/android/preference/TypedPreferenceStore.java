/*
 * Adds typed get and put pairs on top of PreferenceStore. Reads go straight to SharedPreferences.
 * Writes queue on the shared editor and then call commitIfNeeded(). With auto-commit off, a put is
 * not visible to a get until the edits are flushed.
 */
package com.milerio.android.preference;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class TypedPreferenceStore extends PreferenceStore {

    public TypedPreferenceStore(Context context, boolean useEdits) {
        super(context, useEdits);
    }

    public TypedPreferenceStore(Context context, SharedPreferences prefs, boolean useEdits) {
        super(context, prefs, useEdits);
    }

    /** Pass through to SharedPreferences.Editor.clear(). */
    @Override
    public boolean clear2() {
        // Android's editor applies a queued clear before every put in the same editor, whatever
        // the call order.
        edit().clear();
        return commitIfNeeded();
    }

    /** Pass through to SharedPreferences.Editor.remove(). */
    @Override
    public boolean remove2(String key) {
        edit().remove(key);
        return commitIfNeeded();
    }

    public boolean getBoolean2(String key, boolean defValue) {
        return getPrefs().getBoolean(key, defValue);
    }

    public boolean putBoolean2(String key, boolean value) {
        // The return value is true without writing when auto-commit is off.
        edit().putBoolean(key, value);
        return commitIfNeeded();
    }

    public long getLong2(String key, long defValue) {
        return getPrefs().getLong(key, defValue);
    }

    public boolean putLong2(String key, long value) {
        edit().putLong(key, value);
        return commitIfNeeded();
    }

    public String getString2(String key, String defValue) {
        return getPrefs().getString(key, defValue);
    }

    public boolean putString2(String key, Object value) {
        // Stores the object's toString(). A null value passes null to putString, which Android's
        // editor treats as removing the key.
        edit().putString(key, value == null ? null : value.toString());
        return commitIfNeeded();
    }

    public Set<String> getMultiSelect(String key, Set<String> defValue) {
        // Decoding is delegated to MultiSelectListPreference.getValues; a null result selects
        // defValue.
        Set<String> result = MultiSelectListPreference.getValues(getPrefs(), key);
        return result != null ? result : defValue;
    }

    public Set<String> getStringSet2(String key, Set<String> defValue) {
        // Reads the raw string set without that decoding step.
        return getPrefs().getStringSet(key, defValue);
    }

}
