package com.milerio.android.preference;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.milerio.android.util.ParseUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * An instance of this class represents all it's properties in the preferences objects.
 * 
 */
public class SharedPreferencesStore extends BasePreferences {

	// FIELDS
	// ***************************************************************************

	private SharedPreferences preferences;
	/**
	 * Created lazily and shared by all setters until commit. Edits are invisible in preferences
	 * before that.
	 */
	private Editor editor;

	/**
	 * Base constructor.
	 */
	public SharedPreferencesStore() {
		this.preferences = null;
		this.editor = null;
	}

	/**
	 * Constructor, uses preferences for initialization.
	 * 
	 * @param preferences
	 *            preferences Android {@link SharedPreferences} member holding the information (read/write).
	 */
	public SharedPreferencesStore(SharedPreferences preferences) {
		setPreferences(preferences);
	}

	/**
	 * Setter for android specific preferences object.
	 * 
	 * @param preferences
	 *            Android {@link SharedPreferences} member holding the information (read/write).
	 * @return This instance for less complicated method chaining.
	 */
	public SharedPreferencesStore setPreferences(SharedPreferences preferences) {
		this.preferences = preferences;
		// Drops any uncommitted edits staged for the previous preferences.
		this.editor = null;
		return this;
	}

	/**
	 * Getter for cached editor of this instance.
	 * 
	 * @return Editor associated with this instance.
	 */
	protected Editor getEditor() {
		if (this.editor == null) {
			// Throws NullPointerException if no preferences were set (default constructor).
			this.editor = this.preferences.edit();
		}
		return this.editor;
	}

	// GETTER METHODS
	// ***************************************************************************

	/**
	 * Tries to find the specified key and returns value as String (if found).
	 * 
	 * @param key
	 *            Key to read.
	 * @return Value of the specified preference (= null if not found).
	 */
	@Override
	public String getValue(String key) {
		return preferences.getString(key, null);
	}

	/**
	 * Stores a string value.
	 */
	public void setString(String key, String value) {
		getEditor().putString(key, value);
	}

	/**
	 * @return String value of the key (= null if not found).
	 */
	public String getString(String key) {
		return preferences.getString(key, null);
	}

	/**
	 * Parses the value as boolean and stores it.
	 * 
	 * @return The parsed boolean value.
	 * @throws PreferenceException
	 *             If the value cannot be parsed.
	 */
	public boolean setBoolean(String key, String value) throws PreferenceException {
		boolean bValue;
		bValue = parseBoolean(key, value);
		getEditor().putBoolean(key, bValue);
		return bValue;
	}

	/**
	 * @return Boolean value of the key as text (= null if not set).
	 */
	public String getBoolean(String key) {
		if (!this.preferences.contains(key)) {
			return null;
		}
		// The contains check keeps an unset key distinct from a stored false.
		return String.valueOf(this.preferences.getBoolean(key, false));
	}

	/**
	 * Stores an integer value (as text).
	 */
	public void setInt(String key, String value) {
		// Numbers are stored as strings and read back with getString. Switching to putInt would
		// make those reads fail with ClassCastException.
		getEditor().putString(key, value);
	}

	/**
	 * @return Integer value of the key as text (= null if not found).
	 */
	public String getInt(String key) {
		return preferences.getString(key, null);
	}

	/**
	 * Stores a long value (as text).
	 */
	public void setLong(String key, String value) {
		getEditor().putString(key, value);
	}

	/**
	 * @return Long value of the key as text (= null if not found).
	 */
	public String getLong(String key) {
		return preferences.getString(key, null);
	}

	/**
	 * Stores a float value (as text).
	 */
	public void setFloat(String key, String value) {
		getEditor().putString(key, value);
	}

	/**
	 * @return Float value of the key as text (= null if not found).
	 */
	public String getFloat(String key) {
		return preferences.getString(key, null);
	}

	/**
	 * @return Multi select values of the key joined by ';' (empty if not found).
	 */
	public String getMultiSelect(String key) {
		Set<String> set = MultiSelectListPreference.getValues(preferences, key);
		// A null set is reported as "".
		return set == null ? "" : ParseUtils.joinSet(set, ";");
	}

	/**
	 * @return String set of the key joined by ';'.
	 */
	public String getStringSet(String key) {
		// A missing key yields an empty set and therefore "".
		Set<String> set = preferences.getStringSet(key, new HashSet<String>());
		return ParseUtils.joinSet(set, ";");
	}

	/**
	 * Stores ';' separated values as multi select value.
	 */
	public void setMultiSelect(String key, String value) {
		value = MultiSelectListPreference.toPersistedString(ParseUtils.splitToSet(value, ";", null));
		getEditor().putString(key, value);
	}

	/**
	 * Stores ';' separated values as string set.
	 */
	public void setStringSet(String key, String value) {
		Set<String> set = ParseUtils.splitToSet(value, ";", null);
		// Stored as a real string set, unlike setMultiSelect, which stores a single string.
		getEditor().putStringSet(key, set);
	}

	/**
	 * Stores a time value (as text).
	 */
	public void setTime(String key, String value) {
		getEditor().putString(key, value);
	}

	/**
	 * @return Time value of the key as text (= null if not found).
	 */
	public String getTime(String key) {
		return preferences.getString(key, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getKeys() {
		return super.toStringArray(preferences.getAll().keySet());
	}

	/**
	 * Commits all changes.
	 */
	public void commit() {
		Editor e = this.editor;
		if (e != null) {
			e.commit();
			// Clearing the editor makes the next setter start a new edit.
			this.editor = null;
		}
	}
}
