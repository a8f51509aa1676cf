package com.milerio.android.preference;

import android.content.Context;
import android.preference.PreferenceManager;

import com.milerio.android.util.PreferenceGroup;
import com.milerio.commons.logger.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * In order to keep your preferences stable and clean, use this 
 * implementation for defining your preferences.
 */
public abstract class PreferencesFilter_Base implements PreferencesFilter {

	/** Defines the data types used as preference fields. */
	public enum E_DataType {
		/** Unknown data type. */
		DT_UNKNOWN,
		/** Boolean preference field. */
		DT_BOOLEAN,
		/** Float preference field. */
		DT_FLOAT,
		/** Int preference field. */
		DT_INT,
		/** Long preference field. */
		DT_LONG,
		/** String preference field. */
		DT_STRING,
		/** String set preference field. */
		DT_STRINGSET,
		/** String set preference field introduced with Android API level 11.*/
		DT_STRINGSET_API_V11,
		/** Time value field. */
		DT_TIME
	}
	
	/** Global logger instance. */
	protected static Logger log = PreferenceBuilder.log;

	/** Preference field definition. */
	protected class FieldDefinition {
		/**
		 * Holds the type and the optional default of one field. A null default means the field is
		 * omitted from the file when it is absent internally.
		 */
		E_DataType type;
		String name;
		String defaultValue;
		
		FieldDefinition(String name, E_DataType type, String defaultValue) {
			this.name = name;
			this.type = type;
			this.defaultValue = defaultValue;
		}
		
		
		/** @return Returns the type of the field. */
		E_DataType getType() { return type; }
		
		/** @return Returns the default value string representation of the field. */
		String getDefaultValue() { return defaultValue; }
	}
	
	/** Stores the unique name of this configuration filter. */
	private String filterName;
	/** Stores the list of product id's which belongs to this preference filter. */
	private Set<Integer> productIds;
	/** Stores the definition of settings used by this filter. */
	private Map<String, FieldDefinition> fieldDefinitions;	
	/** Stores the names of all fields. */
	private Set<String> fieldNames;
	private String versionField;
	private int version;
	
	
	/**
	 * Creates a new preference filter instance for preferences with no individual
	 * version field.
	 * <p>
	 * <b>Note:</b> You should use {@link #PreferencesFilter_Base(String, String, int)} instead!
	 * This constructor is only provided for supporting 'old' preferences.
	 *  
	 * @param filterName Name of the filter.
	 */
	@Deprecated
	protected PreferencesFilter_Base(String filterName) {
		this.filterName = filterName;
		this.fieldDefinitions = new HashMap<String, FieldDefinition>();
		this.fieldNames = new HashSet<String>();
		// No version field is registered here. readVersion then returns -1 and matches the version
		// of -1, so no migration is ever triggered.
		this.versionField = "<not set>";
		this.version = -1;
		this.productIds = new HashSet<Integer>();
	}

	/**
	 * Creates a new instance of a preference filter. The version field is
	 * added as an int field with the given version as default value.
	 * 
	 * @param filterName Name of this filter.
	 * @param versionField Name of the field storing the preference version.
	 * @param version Current version of this filter. Or in other words: The current
	 * 	version of the preferences used by this filter.
	 */
	protected PreferencesFilter_Base(String filterName, String versionField, int version) {
		this.filterName = filterName;
		this.fieldDefinitions = new HashMap<String, FieldDefinition>();
		this.fieldNames = new HashSet<String>();
		this.versionField = versionField;
		this.version = version;
		this.productIds = new HashSet<Integer>();
		
		try {
			// The version field is registered as an int whose default is the current version. This
			// way it is written to the file even when the stored preferences lack it. A duplicate
			// cannot occur on a new map, so the catch only logs.
			addField(versionField, E_DataType.DT_INT, String.valueOf(this.version));
		} catch (PreferenceException e) {			
			log.error("Internal Error: Cannot create version info field '%s'.", e, new Object[]{versionField});
		}		
	}
	

	/** {@inheritDoc} */
	@Override
	public void fromInternalToFile(PreferencesWrapper oSource, PreferenceGroup oTarget) {
		log.debug("PreferencesFilter_Base.fromInternalToFile: IN", new Object[0]);
		Set<String> fieldNames = getFieldNames();
		
		Properties values = oTarget.getProperties();
		
		PreferencesConverter oFileWriter = new PreferencesConverter(oSource.getSharedPreferences());
		
		for (String fname : fieldNames) {
			// A field present internally is converted by its type. A null result becomes an empty
			// string because Properties cannot hold null values.
			if (oSource.contains(fname)) {
				FieldDefinition def = fieldDefinitions.get(fname);
				
				// Copy values to position 
				String value = "";
				log.debug("PreferencesFilter_Base.fromInternalToFile: FIELD: '%1$s', DT: '%2$s'", fname, def.getType());
				
				switch (def.getType()) {
				// .. BOOLEANS ..
				case DT_BOOLEAN:
					value = oFileWriter.readBoolean(fname);
					if (value == null) value = "";
					values.setProperty(fname, value);
					break;
				// .. FLOATS ..
				case DT_FLOAT:
					value = oFileWriter.readFloat(fname);
					if (value == null) value = "";
					values.setProperty(fname, value);
					break;
				// .. INTS ..
				case DT_INT:
					value = oFileWriter.readInt(fname);
					if (value == null) value = "";
					values.setProperty(fname, value);
					break;
				// .. LONGS ..
				case DT_LONG:
					value = oFileWriter.readLong(fname);
					if (value == null) value = "";
					values.setProperty(fname, value);
					break;
				// .. STRINGS ..
				case DT_STRING:
					value = oFileWriter.readString(fname);
					if (value == null) value = "";
					values.setProperty(fname, value);
					break;
				// .. STRING SETS ..
				case DT_STRINGSET:
					value = oFileWriter.readStringSet(fname);
					if (value == null) value = "";
					values.setProperty(fname, value);
					break;
				// .. STRING SETS API V11
				case DT_STRINGSET_API_V11:
					value = oFileWriter.readStringSetV11(fname);
					if (value == null) value = "";
					values.setProperty(fname, value);
					break;
				// .. TIME ..
				case DT_TIME:
					value = oFileWriter.readTime(fname);
					if (value == null) value = "";
					values.setProperty(fname, value);
					break;					
				}
			} else {
				// An absent field gets its default. Fields without a default are left out of the
				// file.
				if (fieldDefinitions.containsKey(fname)) {
					FieldDefinition def = fieldDefinitions.get(fname);
					if (def.getDefaultValue() != null ) {
						values.setProperty(fname, def.getDefaultValue());
					}
				}
			}
		}
		
		
		log.debug("PreferencesFilter_Base.fromInternalToFile: standard fields copied", new Object[0]);
		
		copyCustomFieldsToFile(oSource, oTarget);
		
		log.debug("PreferencesFilter_Base.fromInternalToFile: custom fields copied", new Object[0]);
		
		onFileWritten();
		
		log.debug("PreferencesFilter_Base.fromInternalToFile: OUT", new Object[0]);
	}
	
	/**
	 * Defines behaviour for your filter class after the standard fields have
	 * been copied to the file preferences and before {@link #onFileWritten()}
	 * is called.
	 * 
	 * @param source The source of the settings.
	 * @param target The target where to write the settings.
	 */
	public void copyCustomFieldsToFile(PreferencesWrapper source, PreferenceGroup target) {
		// Do nothing by default
	}

	/** 
	 * Defines behaviour for your filter class if the file has been written. 
	 * <p>
	 * Here you may call some action which needs written preferences in <b>any</b> context.
	 * For example you can: <ul>
	 *  <li>Save a 2nd preferences file with custom behaviour</li>
	 *  <li>Export the file to a some folder for other applications</li></ul>
	 */
	public void onFileWritten() {
		// Do nothing by default
	}
	
	
	/** {@inheritDoc} */
	@Override
	public void fromFileToInternal(PreferenceGroup oSource, PreferencesWrapper oTarget) throws PreferenceException {
		log.debug("PreferencesFilter_Base.fromFileToInternal: IN", new Object[0]);
		
		Properties values = oSource.getProperties();			
		PreferencesConverter oFileReader = new PreferencesConverter(oTarget.getSharedPreferences());
		
		Set<String> fieldNames = getFieldNames();
		
		// The upgrade hook runs before copying, so onPropertiesLoaded can rename or convert
		// entries that the loop below then reads.
		if (needsUpgradeFrom(values)) {
			onPropertiesLoaded(values);
		}
		
		for (String fname : fieldNames) {
			
			// Fields missing from the file leave the target value unchanged.
			if (values.containsKey(fname)) {
				FieldDefinition def = fieldDefinitions.get(fname);
				log.debug("PreferencesFilter_Base.fromFileToInternal: FIELD: '%1$s', DT: '%2$s'", fname, def.getType());
				
				// Copy from position value to the matching entry
				switch (def.getType()) {
					// .. BOOLEANS ..
					case DT_BOOLEAN:
						oFileReader.writeBoolean(fname, values.getProperty(fname));
						break;
					// .. FLOATS ..
					case DT_FLOAT:
						oFileReader.writeFloat(fname, values.getProperty(fname));
						break;
					// .. INTS ..
					case DT_INT:
						oFileReader.writeInt(fname, values.getProperty(fname));
						break;
					// .. LONGS ..
					case DT_LONG:
						oFileReader.writeLong(fname, values.getProperty(fname));
						break;
					// .. STRINGS ..
					case DT_STRING:
						oFileReader.writeString(fname, values.getProperty(fname));
						break;
					// .. STRING SETS ..
					case DT_STRINGSET:
						oFileReader.writeStringSet(fname, values.getProperty(fname));
						break;
					// .. STRING SETS (API V11)
					case DT_STRINGSET_API_V11:
						oFileReader.writeStringSetV11(fname, values.getProperty(fname));
						break;				
					// .. TIME ..
					case DT_TIME:
						oFileReader.writeTime(fname, values.getProperty(fname));
						break;
				}
			}
		}
		
		log.debug("PreferencesFilter_Base.fromFileToInternal: standard fields copied", new Object[0]);
		copyCustomFieldsFromFile(oSource, oTarget);
		log.debug("PreferencesFilter_Base.fromFileToInternal: custom fields copied", new Object[0]);
			
		// Standard and custom fields are committed together here. onFileRead runs only after the
		// commit.
		oFileReader.commit();
		
		onFileRead();
		log.debug("PreferencesFilter_Base.fromFileToInternal: OUT", new Object[0]);
	}
	
	/**
	 * Defines behaviour for your filter class after the standard fields have
	 * been copied from the file and before the values are committed and
	 * {@link #onFileRead()} is called.
	 * 
	 * @param oSource The source of the settings.
	 * @param oTarget The target where to write the settings.
	 */
	public void copyCustomFieldsFromFile(PreferenceGroup oSource, PreferencesWrapper oTarget) {
		// Do nothing by default		
	}

	/**
	 *  Defines behaviour for your filter class if the file has been read.
	 *  
	 *  Here you may call some action which needed to be run after <b>reading</b>
	 *  the settings from the file. Not in any combination with reading from internal device settings.
	 */
	public void onFileRead() {
		// Do nothing by default
	}
	
	/** {@inheritDoc} */
	@Override
	public void checkVersion(PreferencesWrapper oPreferences) {
		// Both checks read the stored version before onUpgrade runs, so onUpgrade still sees the
		// old version. The new version is written afterwards.
		boolean upgrade = needsMigration(oPreferences);
		boolean isNewVersion = readVersion(oPreferences) != getVersion();
		
		if (upgrade)	onUpgrade(oPreferences);
		if (isNewVersion)	writeVersion(oPreferences);
	}
	
	/** {@inheritDoc} */
	@Override
	public void setDefaultValues(Context oAppContext) {
		// Initialize defaults of standard preference form with android.xml definition file
		for (Integer productId: getProductIds()) {
			// Each product id is passed as the preference XML resource id. With readAgain true the
			// defaults are applied again, and existing values are kept.
			PreferenceManager.setDefaultValues(oAppContext, productId, true);	
		}
	}

	
	/** 
	 * Gets called, when the filter needs to upgrade it's settings.
	 * @param oSource The source settings wrapper.
	 */
	protected void onUpgrade(PreferencesWrapper oSource) {
		// Does nothing by default
	}
	
	/**
	 * Is called when properties loaded from a file have a version different
	 * from the version of this filter. Override this method to upgrade filter
	 * related fields.
	 * 
	 * @param oProperties
	 *            The loaded properties which are updated by the filter.
	 */
	protected void onPropertiesLoaded(Properties oProperties) {
		// Does nothing by default
	}
	
	
	/**
	 * Adds a new field definition for this filter.
	 *  
	 * @param fieldName Full name of the field.
	 * @param fieldType Data type of the field.
	 * @param defaultValue Default value of the field as string representation.
	 * @throws PreferenceException Comes always when the field name already exists in definitions.
	 */
	protected final void addField(String fieldName, E_DataType fieldType, String defaultValue) throws PreferenceException {
		// Registering the same name twice throws, whichever overload is used.
		if (this.fieldDefinitions.containsKey(fieldName))
			throw new PreferenceException("Internal Exception: Preference filter '" + filterName + "' already contains field '" + fieldName + "'.");
		
		FieldDefinition def = new FieldDefinition(fieldName, fieldType, defaultValue);
		this.fieldDefinitions.put(fieldName, def);
	}

	/**
	 * Adds a new field definition for this filter with no default value.
	 *  
	 * @param fieldName Full name of the field.
	 * @param fieldType Data type of the field.
	 * @throws PreferenceException Comes always when the field name already exists in definitions.
	 */
	protected final void addField(String fieldName, E_DataType fieldType) throws PreferenceException {
		if (this.fieldDefinitions.containsKey(fieldName))
			throw new PreferenceException("Internal Exception: Preference filter '" + filterName + "' already contains field '" + fieldName + "'.");
		
		FieldDefinition def = new FieldDefinition(fieldName, fieldType, null);
		this.fieldDefinitions.put(fieldName, def);
	}


	/**
	 * Checks, if the given preference set is in an expected data structure (version).
	 * 
	 * @param pPreferences
	 *            Preference set to check.
	 * @return True, if the given preferences needs to be upgraded to
	 *         filter value. Otherwise false.
	 * 
	 */
	protected boolean needsMigration(PreferencesWrapper pPreferences) {
		final int iPprefVersion = readVersion(pPreferences);
		// An empty store, for example on first start, reads -1 but is not migrated. checkVersion
		// still writes the version for it.
		return ((iPprefVersion != getVersion()) && (pPreferences.getCount() > 0));
	}
	
	/**
	 * Checks, if the given preference set is in a data structure supported 
	 * by the version of this filter or needs to be upgraded to a newer one.
	 * <p>
	 * Gets called while loading preferences from file.
	 * 
	 * @param pProperties Preference set to check.
	 * @return True, if the given preferences needs to be upgraded to filter 
	 * version. Otherwise false.
	 */
	protected boolean needsUpgradeFrom(Properties pProperties) {
		int iPrefVersion = readVersionFrom(pProperties);
		// Empty properties never trigger onPropertiesLoaded, even though their version reads as
		// -1.
		return ((iPrefVersion != getVersion()) && !pProperties.isEmpty());
	}

	/**
	 * Adds product id to product id set which belongs to this filter. This
	 * set is used to set the default values.
	 * 
	 * @param productId Id of belonging product.
	 */
	protected final void addProductId(int productId) {
		productIds.add(productId);
	}
	
	/**
	 * @param oPreferences The internal preference wrapper.
	 * @return Returns the version of the preferences stored in the given wrapper
	 * or -1 if version field if wasn't found.
	 */
	protected int readVersion(PreferencesWrapper oPreferences) {
		return oPreferences.getInt(getVersionField(), Integer.valueOf(-1));
	}

	/**
	 * Writes current version to the given preferences wrapper.
	 * 
	 * @param pPreferences Versions info wrapper
	 */
	protected void writeVersion(PreferencesWrapper pPreferences) {
		try {
			PreferencesConverter fileWriter = new PreferencesConverter(pPreferences.getSharedPreferences());
			fileWriter.writeInt(getVersionField(), String.valueOf(getVersion()));
			fileWriter.commit();
		} catch (PreferenceException e) {
			log.warn("Cannot write version info to field '%s'", e, new Object[]{getVersionField()});
		}
	}
	
	
	/**
	 * Reads version information from given properties.
	 * 
	 * @param pProperties Properties to read version info
	 * @return Returns the version of the preferences stored in the given wrapper
	 * or -1 if version field if wasn't found.
	 */
	protected int readVersionFrom(Properties pProperties) {
		int version = -1;
		try {
			// A missing field yields "-1", and a non-numeric value is also treated as -1.
			version = Integer.parseInt(pProperties.getProperty(getVersionField(), "-1"));
		} catch (NumberFormatException ex) {
			// Nothing to do here, cause result is -1.
		}
		return version;
	}
	
	protected static String combineKey(String sGroup, String sKey) {
		// For example, ("scan", "beep") gives "scan.beep".
		return sGroup + "." + sKey;
	}
	
	/** {@inheritDoc} */
	@Override
	public String getFilterName() {
		return filterName;
	}
	
	/**{@inheritDoc} */
	@Override
	public Set<String> getFieldNames() {
		// The names are copied once on first use. Fields added after the first call are not
		// included.
		if (fieldNames.isEmpty()) {
			fieldNames.addAll(fieldDefinitions.keySet());
		}
		
		return fieldNames;
	}
	
	/**
	 * @return The name of the field storing the preference version.
	 */
	public final String getVersionField() {
		return versionField;
	}
	
	/**
	 * @return The current filters version.
	 */
	public final int getVersion() {
		return version;
	}
	
	/**
	 * @return The product ids which belong to this filter.
	 */
	public Set<Integer> getProductIds() {
		// Returns the live set, so changes to it affect setDefaultValues.
		return productIds;
	}

	protected static Logger getLogger() {
		return log;
	}
}
