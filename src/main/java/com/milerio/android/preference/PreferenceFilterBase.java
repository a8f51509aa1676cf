package com.milerio.android.preference;

import android.content.Context;
import android.preference.PreferenceManager;

import com.milerio.android.util.PropertyGroup;
import com.milerio.commons.logger.Logger2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * <B>Abstract base</B> for filtering and copying from internal preference store into
 * external preference files. Fields registered with {@link #addField(String, DataType, String)} are copied
 * automatically; subclasses may override the copyCustomFields hooks to copy any further data.
 * 
 */
public abstract class PreferenceFilterBase implements PreferenceFilter {

	/**
	 * Type information for internal preferences.
	 */
	public enum DataType {
		/**
		 * Fields of this type (and any type without a case) are skipped in both copy directions.
		 */
		DT_UNKNOWN, // do not use (invalid)

		DT_BOOLEAN, // single boolean value
		DT_FLOAT, // float number
		DT_INT, // integer number
		DT_LONG, // long integer
		DT_STRING, // text
		DT_STRINGSET, // multiselect
		DT_STRINGSET_API_V11, // API V11 multiselect elements
		DT_TIME; // time/hour value
	}

	/*****************************************************************************************************************
	 * 
	 * Inner classes
	 * 
	 *****************************************************************************************************************/

	/**
	 * Field descriptor for default (simple) implementations of filtering methods. Basically maps each field in an
	 * internal store
	 * to an external field (must be of the same name. A {@link Map} containing the field names is used to drive
	 * filtering.
	 */
	protected class FieldDescriptor {

		// name of field
		String name;
		// type of the field
		DataType type;
		// default value of the field
		String defaultValue;

		/**
		 * Constructor.
		 * 
		 * @param name
		 *            Name of internal field as well as external element of property group.
		 * @param type
		 *            {@link DataType} enum value reflecting field type.
		 * @param defaultValue
		 *            Default value (supposed to be formatted as the external element should be formatted).
		 */
		FieldDescriptor(String name, DataType type, String defaultValue) {
			this.name = name;
			this.type = type;
			this.defaultValue = defaultValue;
		}

		/**
		 * @return the type
		 */
		DataType getType() {
			return type;
		}

		/**
		 * @return the defaultValue
		 */
		String getDefaultValue() {
			return defaultValue;
		}

	}

	/*****************************************************************************************************************
	 * 
	 * Constants
	 * 
	 *****************************************************************************************************************/

	/**
	 * Logger for debugging.
	 */
	protected static Logger2 log = PreferencesAdmin.logger;

	/*****************************************************************************************************************
	 * 
	 * Internal variables
	 * 
	 *****************************************************************************************************************/

	/**
	 * Name of this filter (maybe the same as the preference store).
	 */
	private String filterName;

	/**
	 * Fields associated with this instance.
	 */
	private Map<String, FieldDescriptor> fields;

	/**
	 * Initialized field names.
	 */
	private Set<String> fieldNames;

	/**
	 * Name of version field associated with this instance.
	 */
	private String versionField;

	/**
	 * Version of the group associated with this instance.
	 */
	private int version;

	/**
	 * Resource ids to set as default values.
	 */
	private Set<Integer> resourceIds;

	/*****************************************************************************************************************
	 * 
	 * Constructor/destructor
	 * 
	 *****************************************************************************************************************/

	/**
	 * @deprecated use {@link #PreferenceFilterBase(String, String, int)} instead
	 * @param filterName
	 *            Name of the filter.
	 */
	@Deprecated
	protected PreferenceFilterBase(String filterName) {
		// init fields
		this.filterName = filterName;
		// HashMap, so field iteration order is unspecified.
		this.fields = new HashMap<String, FieldDescriptor>();
		// Filled lazily from fields by getFieldNames (see there).
		this.fieldNames = new HashSet<String>();
		// init version info
		this.versionField = "<not set>";
		// This constructor registers no version field. Version reads then look up the literal key
		// "<not set>" and yield -1 unless it exists.
		this.version = -1;
		// init resource Ids
		this.resourceIds = new HashSet<Integer>();
	}

	/**
	 * Constructor that sets filter name, version field name and preference version.
	 * 
	 * @param filterName
	 *            Name of the filter.
	 * @param versionField
	 *            Name of the version info field.
	 * @param version
	 *            Version number to store.
	 */
	protected PreferenceFilterBase(String filterName, String versionField, int version) {
		// init fields
		this.filterName = filterName;
		this.fields = new HashMap<String, FieldDescriptor>();
		this.fieldNames = new HashSet<String>();
		// init version info
		this.versionField = versionField;
		this.version = version;
		// init resource Ids
		this.resourceIds = new HashSet<Integer>();

		// add version field
		try {
			// The version field is copied like any DT_INT field. Its default is the current
			// version, so a file written from a store without it still gets the version. A
			// duplicate name is only logged.
			addField(this.versionField, DataType.DT_INT, String.valueOf(this.version));
		}
		catch (PreferenceException e) {
			log.error("Internal Error: Cannot create version info field '%s'.", e, versionField);
		}
	}

	/*****************************************************************************************************************
	 * 
	 * Methods
	 * 
	 *****************************************************************************************************************/

	/**
	 * Moves (copies) field into external store from internal store (for store filter = external).
	 * 
	 * @param intStore
	 *            Internal store to read information from.
	 * @param extStore
	 *            External store to receive data.
	 */
	@Override
	public void fromInternalToFile(DefaultedPreferenceStore intStore, PropertyGroup extStore) {

		log.debug("PreferencesFilter_Base.fromInternalToFile: IN");

		// go through all fields
		Set<String> fields = getFieldNames();
		String value;
		Properties eProps = extStore.getProperties();
		// Used for reading only, so no commit is needed here.
		SharedPreferencesStore esp = new SharedPreferencesStore(intStore.getPrefs());
		FieldDescriptor fd;
		for (String field : fields) {
			// check if internal value is set at all
			if (intStore.contains(field)) {
				fd = this.fields.get(field);
				if (fd != null) {
					log.debug("PreferencesFilter_Base.fromInternalToFile: FIELD: '%1$s', DT: '%2$s'", field, fd.getType());
					value = "";
					switch (fd.getType()) {
						// continue moves to the next field, so nothing is written for unhandled
						// types.
						default:
							// do not copy down
							continue;

						case DT_BOOLEAN:
							value = esp.getBoolean(field);
							if (value == null) {
								// A null read is written as an empty setting rather than omitted.
								value = "";
							}
							// and copy down
							eProps.setProperty(field, value);
							break;

						case DT_FLOAT:
							value = esp.getFloat(field);
							if (value == null) {
								value = "";
							}
							// and copy down
							eProps.setProperty(field, value);
							break;

						case DT_INT:
							value = esp.getInt(field);
							if (value == null) {
								value = "";
							}
							// and copy down
							eProps.setProperty(field, value);
							break;

						case DT_LONG:
							value = esp.getLong(field);
							if (value == null) {
								value = "";
							}
							// and copy down
							eProps.setProperty(field, value);
							break;

						case DT_STRING:
							value = esp.getString(field);
							if (value == null) {
								value = "";
							}
							// and copy down
							eProps.setProperty(field, value);
							break;

						case DT_STRINGSET:
							// get value
							value = esp.getMultiSelect(field);
							if (value == null) {
								value = "";
							}
							// and copy down
							eProps.setProperty(field, value);
							break;

						case DT_STRINGSET_API_V11:
							// get value
							value = esp.getStringSet(field);
							if (value == null) {
								value = "";
							}
							// and copy down
							eProps.setProperty(field, value);
							break;

						case DT_TIME:
							value = esp.getTime(field);
							if (value == null) {
								value = "";
							}
							// and copy down
							eProps.setProperty(field, value);
							break;
					}
				}
				else {
					// do nothing and continue if field is not defined
				}
			}
			else {
				if (this.fields.containsKey(field)) {
					fd = this.fields.get(field);
					// check if a default value has been found
					if (fd != null && fd.getDefaultValue() != null) {
						// provide default value if no value found but default defined
						eProps.setProperty(field, fd.getDefaultValue());
					}
				}
			}
		}

		log.debug("PreferencesFilter_Base.fromInternalToFile: standard fields copied");

		// call a method to copy custom data
		copyCustomFields(intStore, extStore);

		log.debug("PreferencesFilter_Base.fromInternalToFile: custom fields copied");

		// call hook
		onSaved();

		log.debug("PreferencesFilter_Base.fromInternalToFile: OUT");
	}

	/**
	 * Moves (copies) field to internal store from external store (for store filter = internal).
	 * 
	 * @param extStore
	 *            External store with the information to set.
	 * @param intStore
	 *            Internal store that should receive the data.
	 * @throws PreferenceException
	 *             If something fails.
	 */
	@Override
	public void fromFileToInternal(PropertyGroup extStore, DefaultedPreferenceStore intStore)
			throws PreferenceException {
		log.debug("PreferencesFilter_Base.fromFileToInternal: IN");

		// check version - do migration if needed
		Properties eProps = extStore.getProperties();
		SharedPreferencesStore sps = new SharedPreferencesStore(intStore.getPrefs());
		Set<String> fields = getFieldNames();
		// Both checks are computed before the upgrade and before writeVersion, so those steps
		// cannot change them. For example, a file without a version and a filter at version 3
		// gives readVersion -1: newVersion is true, and doMigrate is true if the file has any
		// entries.
		boolean doMigrate = this.isUpgradeNeeded(eProps);
		boolean newVersion = this.readVersion(eProps) != this.getVersion();

		if (doMigrate) {
			upgradeProperties(eProps);
		}

		// Modifies the caller's extStore in place. The loop below then copies the new version into
		// the internal store like any other field.
		if (newVersion) {
			// write new version, so we will not migrate again
			writeVersion(eProps);
		}

		// go through all fields
		FieldDescriptor fd;
		for (String field : fields) {
			// check if external value is "set"
			if (eProps.containsKey(field)) {
				fd = this.fields.get(field);
				if (fd != null) {
					log.debug("PreferencesFilter_Base.fromFileToInternal: FIELD: '%1$s', DT: '%2$s'", field, fd.getType());
					switch (fd.getType()) {
						default:
							// continue without doing anything in case of unknown values
							continue;

						case DT_BOOLEAN:
							// check boolean value - if boolean, store over
							sps.setBoolean(field, eProps.getProperty(field));
							break;

						case DT_FLOAT:
							// and copy down
							sps.setFloat(field, eProps.getProperty(field));
							break;

						case DT_INT:
							// and copy down
							sps.setInt(field, eProps.getProperty(field));
							break;

						case DT_LONG:
							// and copy down
							sps.setLong(field, eProps.getProperty(field));
							break;

						case DT_STRING:
							// get value
							sps.setString(field, eProps.getProperty(field));
							break;

						case DT_STRINGSET:
							// get value
							sps.setMultiSelect(field, eProps.getProperty(field));
							break;

						case DT_STRINGSET_API_V11:
							// get value
							sps.setStringSet(field, eProps.getProperty(field));
							break;

						case DT_TIME:
							// get value
							sps.setTime(field, eProps.getProperty(field));
							break;
					}
				}
				else {
					// if field does not have type
					// do nothing and continue if field is not defined
				}
			}
		}

		log.debug("PreferencesFilter_Base.fromFileToInternal: standard fields copied");

		// call customized copy handling
		copyCustomFields(extStore, intStore);

		log.debug("PreferencesFilter_Base.fromFileToInternal: custom fields copied");

		// apply store
		sps.commit();

		// call hook
		onLoaded();

		log.debug("PreferencesFilter_Base.fromFileToInternal: OUT");
	}

	/**
	 * Migrates a internal preference structure to a (supposedly newer) version.
	 * 
	 * @param intStore
	 *            INternal store to migrate.
	 */
	@Override
	public void migrate(DefaultedPreferenceStore intStore) {
		// check version - do migration if needed
		boolean doMigrate = this.isUpgradeNeeded(intStore);
		// Computed before upgradeGroup, as in fromFileToInternal. An empty store skips the upgrade
		// but still gets the current version written.
		boolean newVersion = this.readVersion(intStore) != this.getVersion();

		if (doMigrate) {
			upgradeGroup(intStore);
		}

		if (newVersion) {
			// write new version, so we will not migrate again
			writeVersion(intStore);
		}
	}

	/**
	 * This implementation writes default (from XML) resources again.
	 * 
	 * @param context
	 *            Android context for resolving text resources.
	 * @see com.milerio.android.preference.PreferenceFilter#initDefaults(android.content.Context)
	 */
	@Override
	public void initDefaults(Context context) {
		// initialize preference resources
		for (Integer resourceId : getResourceIds()) {
			// readAgain=true re-reads the XML every time. Android only sets defaults for keys that
			// have no value yet.
			PreferenceManager.setDefaultValues(context, resourceId.intValue(), true);
		}
	}

	/**
	 * Add a default field descriptor.
	 * 
	 * @param name
	 *            Name of the field in the map. The name has to match the property name in the property group!!
	 * @param type
	 *            Type information (must be one of the elements in the DataType enum, must not be "DT_UNKNOWN", e.g. a
	 *            field only of the type is known can be added).
	 * @param defValue
	 *            Default value as as String that can be converted to the type indicated in type.
	 * @throws PreferenceException
	 *             If the field has already been defined.
	 */
	final protected void addField(String name, DataType type, String defValue) throws PreferenceException {

		// must not already exist
		if (fields.containsKey(name)) {
			// The version field is already registered by the three-argument constructor. A
			// subclass adding it again gets this exception.
			throw new PreferenceException("Internal Exception: Preference filter '" + this.filterName
					+ "' already contains field '" + name + "'.");
		}

		// add field
		fields.put(name, new FieldDescriptor(name, type, defValue));
	}

	/**
	 * Add a default field descriptor - without defaultValue.
	 * 
	 * @param name
	 *            Name of the field in the map.
	 * @param type
	 *            Type information (must be one of the elements in the DataType enum, must not be "DT_UNKNOWN", e.g. a
	 *            field only of the type is known can be added).
	 * @throws PreferenceException
	 *             If the field has already been defined.
	 */
	final protected void addField(String name, DataType type) throws PreferenceException {

		// must not already exist
		if (fields.containsKey(name)) {
			throw new PreferenceException("Internal Exception: Preference filter '" + this.filterName
					+ "' already contains field '" + name + "'.");
		}

		// add field
		fields.put(name, new FieldDescriptor(name, type, null));
	}

	/**
	 * Checks if a version update should be performed.
	 * 
	 * @param intStore
	 *            Internal store to check for version.
	 * @return true if a version update appears necessary.
	 */
	protected boolean isUpgradeNeeded(DefaultedPreferenceStore intStore) {
		// A version mismatch on an empty store means nothing exists yet to migrate, so no upgrade
		// is done.
		return readVersion(intStore) != getVersion() && intStore.size2() > 0;
	}

	/**
	 * Checks if a version update should be performed.
	 * 
	 * @param group
	 *            File storage.
	 * @return true if a version update appears necessary.
	 */
	protected boolean isUpgradeNeeded(Properties group) {
		// Same rule for file data: an empty property set needs no upgrade.
		return readVersion(group) != getVersion() && !group.isEmpty();
	}

	/**
	 * Adds a resource ID for storing default information.
	 * 
	 * @param resourceId
	 *            Resource Id to add.
	 */
	final protected void addResourceId(int resourceId) {
		this.resourceIds.add(Integer.valueOf(resourceId));
	}

	/**
	 * Reads the version from an int type field.
	 * 
	 * @param intStore
	 *            Shared preferences store.
	 * @return Number of version (negative value if no version number could be found/read).
	 */
	protected int readVersion(DefaultedPreferenceStore intStore) {
		// -1 when the version field is missing.
		return intStore.getInteger(getVersionField(), -1);
	}

	/**
	 * Writes the version into the version info field mentioned.
	 * 
	 * @param intStore
	 *            Shared preferences store to write version information to.
	 */
	protected void writeVersion(DefaultedPreferenceStore intStore) {
		SharedPreferencesStore sps = new SharedPreferencesStore(intStore.getPrefs());
		// Stored as text like every DT_INT field. It is committed at once, independent of any
		// other pending edits.
		sps.setInt(getVersionField(), String.valueOf(getVersion()));
		sps.commit();
	}

	/**
	 * Reads preference version info.
	 * 
	 * @param group
	 *            External storage (property group).
	 * @return Version info (negative value =invalid).
	 */
	protected int readVersion(Properties group) {
		int result;

		result = -1;
		try {
			// Both a missing and a non-numeric value give -1; for example, "abc" yields -1.
			result = Integer.parseInt(group.getProperty(getVersionField(), "-1"));
		}
		catch (NumberFormatException n) {
			// ignore
		}

		return result;
	}

	/**
	 * Writes version info to preference store.
	 * 
	 * @param group
	 *            File storage to write into.
	 */
	protected void writeVersion(Properties group) {
		group.setProperty(getVersionField(), String.valueOf(getVersion()));
	}

	/**
	 * Creates 'GROUPNAME.KEYNAME'.
	 * 
	 * @param group
	 *            Group name.
	 * @param key
	 *            Key to add.
	 * @return Created 'GROUP.KEY' string.
	 */
	protected static String joinNames(String group, String key) {
		// For example, joinNames("a", "b") returns "a.b".
		return group + "." + key;
	}

	/*****************************************************************************************************************
	 * 
	 * Hooks
	 * 
	 *****************************************************************************************************************/

	/**
	 * This method will be called after attributes in the default configuration have been copied.
	 * 
	 * @param intStore
	 *            Shared preferences to read from.
	 * @param extStore
	 *            Property group to copy data to.
	 */
	public void copyCustomFields(DefaultedPreferenceStore intStore, PropertyGroup extStore) {
		// default implementation does nothing!
	}

	/**
	 * This method gets called after the fields have been copied from the internal store into the property group.
	 */
	public void onSaved() {
		// default method does nothing.
	}

	/**
	 * This method gets called before loaded data is copied to the preference stores, if an upgrade is needed.
	 */
	protected void upgradeProperties(Properties group) {
	}

	/**
	 * This method will be called after attributes in an external configuration have been copied.
	 * 
	 * @param extStore
	 *            Property group to read from.
	 * @param intStore
	 *            Shared preferences to write to.
	 */
	public void copyCustomFields(PropertyGroup extStore, DefaultedPreferenceStore intStore) {
		// default implementation does nothing!
	}

	/**
	 * Copies default preferences from a previous internal store to another increasing the version. The standard
	 * implementation just does nothing. Implementors should consider resource/preference defaults before overriding
	 * this.
	 */
	protected void upgradeGroup(DefaultedPreferenceStore intStore) {
	}

	/**
	 * This method gets called after loaded data has been copied to the internal store and committed.
	 */
	public void onLoaded() {
		// default method does nothing.
	}

	/*****************************************************************************************************************
	 * 
	 * Getter / Setter methods
	 * 
	 *****************************************************************************************************************/

	/**
	 * @return the filterName
	 */
	@Override
	public String getFilterName() {
		return filterName;
	}

	/**
	 * @return the fields
	 */
	@Override
	public Set<String> getFieldNames() {
		// The set is filled only while empty. Fields added after the first non-empty fill are
		// never included, so all fields must be registered before the first call.
		if (fieldNames.isEmpty()) {
			fieldNames.addAll(fields.keySet());
		}
		return fieldNames;
	}

	/**
	 * @return the versionField
	 */
	final public String getVersionField() {
		return versionField;
	}

	/**
	 * @return the version
	 */
	final public int getVersion() {
		return version;
	}

	/**
	 * The standard implementation just returns the resource Ids associated with attribute content. You need to override
	 * this to initialize the resource Ids if setup takes place dynamically.
	 * 
	 * @return Resource Ids (int) to read default values from (XML), must not be null!.
	 */
	public Set<Integer> getResourceIds() {
		// Returns the live set, so changes by callers affect later initDefaults calls.
		return resourceIds;
	}

	/**
	 * @return the logger
	 */
	protected static Logger2 getLogger() {
		return log;
	}

}
