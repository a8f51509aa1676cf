/*
 * Reads typed preference values and falls back to defaults taken from application resources by
 * resource id. A default is used when the stored value is missing or, for longs, when parsing
 * yields null. Integer and long values are read from string storage and parsed, so they must have
 * been stored as strings. Writes go through the inherited editor, so whether they reach storage at
 * once depends on the auto-commit flag.
 */
package com.milerio.android.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.milerio.android.util.ParseUtils;
import com.milerio.android.util.ResourceConfig;

import java.util.Set;

/**
 * Wraps a key/value store using default values from the application resources.
 * 
 * <p>
 * Defaults will not be written if the corresponding set... method is not used.
 */
public class DefaultedPreferenceStore extends TypedPreferenceStore {

    /**
     * Source of the fallback values that the ...OrDefault getters look up by resource id.
     */
    private ResourceConfig resources;

    public DefaultedPreferenceStore(Context context, boolean useEditor) {
        super(context, useEditor);
        this.resources = new ResourceConfig(context);
    }

    public DefaultedPreferenceStore(Context context, SharedPreferences prefs, boolean useEditor) {
        super(context, prefs, useEditor);
        this.resources = new ResourceConfig(context);
    }

    /**
     * Checks contains() first, so a missing key returns def (which may be null) instead of false.
     * The false passed to getBoolean is only a formality, because the key is known to exist at
     * that point.
     */
    public Boolean getBooleanOrNull(String key, Boolean def) {
        SharedPreferences sp = getPrefs();
        if (sp.contains(key)) return sp.getBoolean(key, false);
        return def;
    }

    /**
     * Passing null as the default makes a null result mean "absent", and that absence selects the
     * resource boolean.
     */
    public Boolean getBooleanOrDefault(String key, int defResId) {
        Boolean value = getBooleanOrNull(key, null);
        return value == null ? resources.getBoolean(defResId) : value;
    }

    /**
     * Converts any object through ParseUtils with FALSE as the fallback, then writes it. The
     * result is whatever commitIfNeeded returns.
     */
    public boolean setBoolean(String key, Object value) {
        return putBoolean2(key, ParseUtils.parseBooleanFromObject(value, Boolean.FALSE).booleanValue());
    }

    /**
     * The stored string (null when absent) goes to ParseUtils.parseInteger, with def as its
     * fallback.
     */
    public Integer getInteger(String key, Integer def) {
        String s = getString2(key, null);
        return ParseUtils.parseInteger(s, def);
    }

    public Long getLongOrDefault(String key, int defResId) {
        String s = getString2(key, null);
        // A null here, whether from a missing key or from the parser, selects the resource long.
        Long value = ParseUtils.parseLong(s, null);
        return value == null ? resources.getLong(defResId) : value;
    }

    public String getStringValue(String key, String def) {
        return getString2(key, def);
    }

    public String getStringOrDefault(String key, int defResId) {
        String value = getStringValue(key, null);
        return value == null ? resources.getString(defResId) : value;
    }

    public boolean setString(String key, Object value) {
        return putString2(key, value);
    }

    public Set<String> getMultiSelectValue(String key, Set<String> def) {
        return getMultiSelect(key, def);
    }

    /**
     * A null set from the multi-select decoding selects the resource string set.
     */
    public Set<String> getStringSetOrDefault(String key, int resId) {
        Set<String> set = getMultiSelectValue(key, null);
        return set == null ? resources.getStringSet(resId) : set;
    }

}
