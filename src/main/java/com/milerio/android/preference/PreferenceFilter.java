package com.milerio.android.preference;

import android.content.Context;

import com.milerio.android.util.PropertyGroup;

import java.util.Set;

/**
 * <B>Interface</B> for filtering and copying from internal preference store into
 * external preference files.
 * 
 */
public interface PreferenceFilter {

	/*****************************************************************************************************************
	 * 
	 * Method declarations
	 * 
	 *****************************************************************************************************************/

	/**
	 * @return Name of the filter (normally the name of the preference store type).
	 */
	public String getFilterName();

	/**
	 * This method initializes the preference store (when it has been empty before). Filters implementing this (and not
	 * pushing
	 * this directly to "copyToInternal(...)" make it possible to implement defaulting easily (in a central location in
	 * the code).
	 * 
	 * @param context
	 *            Android type context.
	 */
	public void initDefaults(Context context);

	/**
	 * Moves (copies) field to internal store from external store.
	 * 
	 * @param extStore
	 *            External store with the information to set.
	 * @param intStore
	 *            Internal store that should receive the data.
	 * @throws PreferenceException
	 *             If something fails.
	 */
	public void fromFileToInternal(PropertyGroup extStore, DefaultedPreferenceStore intStore) throws PreferenceException;

	/**
	 * Migrates a internal preference structure to a (supposedly newer) version.
	 * 
	 * @param intStore
	 *            INternal store to migrate.
	 */
	public void migrate(DefaultedPreferenceStore intStore);

	/**
	 * Moves (copies) field into external store from internal store.
	 * 
	 * @param intStore
	 *            Internal store to read information from.
	 * @param extStore
	 *            External store to receive data.
	 */
	public void fromInternalToFile(DefaultedPreferenceStore intStore, PropertyGroup extStore);

	/**
	 * Return the field names associated with this instance.
	 * 
	 * @return the fields.
	 */
	public Set<String> getFieldNames();

}
