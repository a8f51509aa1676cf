package com.milerio.android.preference;

import android.content.Context;

import com.milerio.android.TApplication;
import com.milerio.android.util.DownloadFiles;
import com.milerio.android.util.FileUtils;
import com.milerio.android.util.PropertyGroup;
import com.milerio.commons.app.AppCallbacks;
import com.milerio.commons.file.XMLFileBase;
import com.milerio.commons.file.XMLFileException;
import com.milerio.commons.logger.Logger2;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * This class handles an preferences XML file in the Android specific cache directory.
 * 
 */
public class PreferencesFile extends XMLFileBase {

	/**
	 * Logger for debugging.
	 */
	private final static Logger2 log = PreferencesAdmin.logger;

	/*
	 * Modes for parsing the XML file.
	 */
	private enum Mode {
		/**
		 * MODE_INVALID is the initial mode. readElement treats it like MODE_LOADPREFERENCES,
		 * because isModeActive returns false for it and the inner switch falls through to default.
		 */
		MODE_INVALID, MODE_LOADPREFERENCES, MODE_FINDPRODUCT
	}

	/**
	 * Reference to the preferences of the associated application.
	 */
	private final AppCallbacks settings;

	/**
	 * Set only in MODE_FINDPRODUCT, when a section's product attribute matches
	 * settings.getResourceInteger(). Cleared by reset().
	 */
	private boolean productFound;
	/**
	 * Once true, readElement skips every later milerio_preferences section, so only the first
	 * matching section is loaded.
	 */
	private boolean preferencesFound;

	/**
	 * Filled in place by parsing. setPreferences replaces it with the caller's group, so after a
	 * save this field and the caller share one object.
	 */
	private PropertyGroup preferences;

	private Mode mode;

	private String cacheFileName;
	private File file;
	private final Context context;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Android context.
	 * @param settings
	 *            Reference to application settings.
	 */
	protected PreferencesFile(Context context, AppCallbacks settings) {
		super(log);

		this.context = context;
		this.settings = settings;
		this.preferences = new PropertyGroup();
		// Parsing in this mode still loads preferences (see readElement).
		this.mode = Mode.MODE_INVALID;
	}

	/**
	 * Creates an instance and locates the preferences XML file in the cache directory, the external files
	 * directory or (on legacy storage) the download directory. The file is not loaded.
	 * 
	 * @param app
	 *            Application.
	 * @param cacheFileName
	 *            Name of cache file to locate.
	 * @return Newly constructed {@link PreferencesFile} instance - the file associated might not exist!
	 */
	public static PreferencesFile loadWithFallback(TApplication app, String cacheFileName) {
		PreferencesFile result;

		// The application is passed as both Context and AppCallbacks, so TApplication must be
		// both.
		result = new PreferencesFile(app, app);
		// Clears the found flags before locating, so a fresh instance starts with both false.
		result.reset();
		result.setCacheFileName(cacheFileName);
		// Picks the file from the cache, external files or download directory. The chosen path may
		// not exist.
		result.locateFile();

		return result;
	}

	/**
	 * Creates an instance associated with the specified file in the cache directory. Has no fallback to other
	 * directories. The file is not loaded.
	 * 
	 * @param app
	 *            Application.
	 * @param cacheFileName
	 *            Name of cache file to locate.
	 * @return Newly constructed {@link PreferencesFile} instance - the file associated might not exist!
	 */
	public static PreferencesFile loadFromCacheDir(TApplication app, String cacheFileName) {
		PreferencesFile result;

		result = new PreferencesFile(app, app);
		result.reset();
		result.setCacheFileName(cacheFileName);
		// Only the cache directory is used. The path is set even when no such file exists, so a
		// later save creates it there.
		result.locateCacheFile();

		return result;
	}

	/**
	 * Resets this instance.
	 */
	@Override
	protected void reset() {
		productFound = false;
		preferencesFound = false;
		// Clears this class's flags first, then lets the base class reset its own state.
		super.reset();
	}

	/**
	 * Tries to locate the file in the cache directory, then in the external files directory and finally (on legacy
	 * storage) in the download directory.
	 */
	public void locateFile() {
		File result;

		// check if CacheDir first
		result = null;
		// With a null name the file stays null. loadFromFile, savePreferences and getFilePath then
		// throw NullPointerException.
		if (cacheFileName != null) {
			result = new File(context.getCacheDir(), cacheFileName);
			if (!result.exists()) {
				result = FileUtils.getExternalFile(context.getApplicationContext(), cacheFileName);
			}
			// If no candidate exists, the external-files path from the previous step is kept. A
			// later save then writes there, not to the cache directory.
			if (!result.exists() && FileUtils.isLegacyStorage()) {
				File downloadFile = DownloadFiles.getDownloadFile(cacheFileName);
				// The download file replaces the current choice only if it actually exists.
				if (downloadFile.exists()) {
					result = downloadFile;
				}
			}
		}

		setFile(result);
	}

	/**
	 * Tries to locate the specified file in the Android cache directory.
	 */
	public void locateCacheFile() {
		File result;

		// check if CacheDir
		result = null;
		if (cacheFileName != null) {
			// Resolved through the application context. Existence is not checked here.
			result = new File(context.getApplicationContext().getCacheDir(), cacheFileName);
		}

		setFile(result);
	}

	/**
	 * Loads preferences from the file located.
	 * 
	 * @return Property group with preferences (empty group in case of error!!).
	 */
	public PropertyGroup loadFromFile() {
		// Requires a located file, otherwise NullPointerException.
		return loadPreferences(file.getAbsolutePath());
	}

	/**
	 * Loads preferences from the specified file.
	 * 
	 * @param fileName
	 *            Name of file to load the preference data from.
	 * 
	 * @return Property group with preferences (entire empty set in case of error!!).
	 */
	public PropertyGroup loadPreferences(String fileName) {
		PropertyGroup result;

		log.debug("PreferencesFile.loadPreferences: IN, File='%s'", fileName);

		try {
			// reset values, set parsing mode
			preferences.clear();
			// Mode must be set before read(), because readElement decides per root section what to
			// parse from it.
			setMode(Mode.MODE_LOADPREFERENCES);
			// read the file
			read(fileName);
			// Returns the instance's own group, not a copy. The next loadPreferences clears this
			// same object.
			result = getPreferences();
		}
		catch (XMLFileException e) {
			// On a parse or IO error the caller gets a fresh empty group instead of partly parsed
			// values. No exception is thrown.
			result = new PropertyGroup();
			// The error is recorded only through setErrorMessage. An empty result is the caller's only
			// sign of failure.
			setErrorMessage("Error occurred: " + e.getMessage() + "\n");
		}

		log.debug("PreferencesFile.loadPreferences: OUT");

		return result;
	}

	/**
	 * Writes preferences into the file located.
	 * 
	 * @param prefs
	 *            Property group to write.
	 */
	public void savePreferences(PropertyGroup prefs) {
		savePreferencesTo(file.getAbsolutePath(), prefs);
	}

	/**
	 * Writes preferences into the file specified.
	 * 
	 * @param fileName
	 *            Name of file to write to.
	 * @param prefs
	 *            Preferences to write.
	 */
	public void savePreferencesTo(String fileName, PropertyGroup prefs) {
		log.debug("PreferencesFile.savePreferences: IN, File='%s'", fileName);

		try {
			setPreferences(prefs);
			write(fileName);
		}
		catch (XMLFileException e) {
			// Write errors are recorded the same way and not rethrown.
			setErrorMessage("Error occurred: " + e.getMessage() + "\n");
		}

		log.debug("PreferencesFile.savePreferences: OUT");
	}

	/**
	 * Deletes the preferences file (if it exists).
	 */
	public void deleteFile() {
		if (hasFile()) {
			// try to delete the file
			log.info("PreferencesFile.delete: try to delete file.");
			// A failed delete is only logged; the instance keeps its file reference.
			if (!this.file.delete()) {
				log.warn("Could not delete preferences file '%s'.", this.file.getAbsolutePath());
			}
		}
	}

	/**
	 * Parses the document (that should have been opened by {@link #read(String)} before).
	 * 
	 * @param parser
	 *            Parser to use for parsing.
	 * @throws XMLFileException
	 *             If parsing or IO fails.
	 */
	@Override
	protected void readElement(XmlPullParser parser) throws XMLFileException {
		int eventType;
		boolean finished;

		log.debug("PreferencesFile.parseRoot: IN");

		// parse elements
		try {
			// check if not done...
			eventType = parser.getEventType();
			finished = false;
			// Children are consumed whole by the parse methods or skipElement. The first END_TAG
			// seen here is therefore the root's own closing tag.
			while (!finished && eventType != XmlPullParser.END_DOCUMENT) {
				eventType = parser.next();
				switch (eventType) {
					case XmlPullParser.START_TAG:
						int id = getTypeId(parser);
						Mode mode = getMode();
						// Id 1 is milerio_preferences (see registerTags). Sections are skipped once
						// the current mode's flag is already set.
						if (id == 1 && !this.isModeActive(mode)) {
							// read root element content
							switch (mode) {
								case MODE_FINDPRODUCT:
									parseFindProduct(parser);
									break;

								case MODE_LOADPREFERENCES:
								// MODE_INVALID ends up here as well.
								default:
									parsePreferences(parser);
									break;
							}
						}
						else
							skipElement(parser);
						break;
					case XmlPullParser.END_TAG:
						// end reading the file
						finished = true;
						break;
				}
			}

		}
		catch (XmlPullParserException | IOException e) {
			throw new XMLFileException(e.getMessage(), e);
		}

		log.debug("PreferencesFile.parseRoot: OUT");
	}

	/**
	 * Parses a list of preference XML elements.
	 * 
	 * @param parser
	 *            XML parser to use.
	 * @throws XMLFileException
	 *             If something goes wrong during parsing.
	 */
	private void parsePreferences(XmlPullParser parser) throws XMLFileException {
		int configId;
		String sConfigId;

		log.debug("PreferencesFile.parsePreferences: IN");

		// read program identifier
		sConfigId = getAttribute(parser, "product", "0");
		// A missing or non-numeric product attribute counts as 0, so such a section matches only
		// product id 0.
		configId = 0;
		try {
			configId = Integer.parseInt(sConfigId);
		}
		catch (NumberFormatException ne) {
			// ignore - just use zero...
		}
		if (configId == settings.getResourceInteger()) {
			// found my configuration section
			parseGroup(parser, getPreferences(), false);
			// Marks the section as found, so further sections for the same product are skipped by
			// readElement.
			setPreferencesFound(true);
		}
		else {
			// skip this configuration
			skipElement(parser);
		}

		log.debug("PreferencesFile.parsePreferences: OUT");
	}

	/**
	 * Parses a group of preferences.
	 * 
	 * @param parser
	 *            Parser to use for reading.
	 * @param group
	 *            {@link PropertyGroup} to add data to.
	 * @param isGroup
	 *            Expect a "group" structure.
	 * @throws XMLFileException
	 *             If something goes wrong during read or parsing.
	 */
	protected void parseGroup(XmlPullParser parser, PropertyGroup group, boolean isGroup) throws XMLFileException {
		int eventType;
		boolean finished;

		log.debug("PreferencesFile.parseGroup: IN");

		// parse elements
		try {
			// read name/data for group
			if (isGroup) {
				// Only nested groups carry a name. An empty name aborts the whole load with
				// XMLFileException.
				group.setName(getAttribute(parser, "name", ""));
				if (group.getName().length() == 0) {
					throw new XMLFileException("Empty group name not allowed!");
				}
			}
			eventType = parser.getEventType();
			finished = false;
			// next() first moves past the group's start tag. The loop ends at the group's own
			// END_TAG, because nested elements are consumed whole.
			while (!finished && eventType != XmlPullParser.END_DOCUMENT) {
				eventType = parser.next();
				switch (eventType) {
					case XmlPullParser.START_TAG:
						int id = getTypeId(parser);
						// 3 is setting, 2 is group. Any other element is skipped with its content.
						if (id == 3) {
							// we are in a leaf
							parsePreference(parser, group.getProperties());
						}
						else if (id == 2) {
							// this is a group
							PropertyGroup subGroup = new PropertyGroup();
							parseGroup(parser, subGroup, true);
							// Children are added in document order. The written index attribute is
							// not read back.
							group.addChild(subGroup);
						}
						else {
							skipElement(parser);
						}
						break;
					case XmlPullParser.END_TAG:
						// end reading the group
						finished = true;
						break;
				}
			}
		}
		catch (XmlPullParserException | IOException e) {
			throw new XMLFileException(e.getMessage(), e);
		}

		log.debug("PreferencesFile.parseGroup: OUT");
	}

	/**
	 * Parses a single preference parameter setting.
	 * 
	 * @param parser
	 *            Parser to use for parsing.
	 * @param props
	 *            Property structure to fill.
	 * @throws XMLFileException
	 *             If reading or parsing fails.
	 */
	private void parsePreference(XmlPullParser parser, Properties props) throws XMLFileException {
		int eventType;
		boolean finished;

		log.debug("PreferencesFile.parsePreference: IN");

		// get properties name
		String name;

		// A setting without a name is still consumed, but its value is dropped.
		name = getAttribute(parser, "name", "");

		// parse elements
		try {
			// read value of the setting
			eventType = parser.getEventType();
			finished = false;
			// Stays "" for an empty element. Only the last TEXT event before the closing tag is
			// kept.
			String value = "";
			while (!finished && eventType != XmlPullParser.END_DOCUMENT) {
				eventType = parser.next();
				switch (eventType) {
					case XmlPullParser.TEXT:
						value = parser.getText();
						break;
					case XmlPullParser.END_TAG:
						// end reading the setting
						finished = true;
						break;
				}
			}

			// store value
			if (name.length() > 0) {
				// A duplicate name overwrites the earlier value in the same group.
				props.put(name, value);
			}

			log.debug("PreferencesFile.parsePreference: NAME/VALUE='%1$s/%2$s'", name, value);
		}
		catch (XmlPullParserException | IOException e) {
			throw new XMLFileException(e.getMessage(), e);
		}

		log.debug("PreferencesFile.parsePreference: OUT");
	}

	/**
	 * Parses a configuration section with the intent of finding if one was written.
	 * 
	 * @param parser
	 *            Parser to use.
	 * @throws XMLFileException
	 *             If parsing / reading or IO fails.
	 */
	private void parseFindProduct(XmlPullParser parser) throws XMLFileException {

		// read configured product
		int configId;
		String sConfigId;

		sConfigId = getAttribute(parser, "product", "0");
		configId = 0;
		try {
			configId = Integer.parseInt(sConfigId);
		}
		catch (NumberFormatException ne) {
			// ignore - just use zero...
		}
		// Only records the match. The section is skipped either way, so nothing is loaded in this
		// mode.
		if (configId == settings.getResourceInteger()) {
			// found my configuration section
			setProductFound(true);
		}

		// skip config section
		skipElement(parser);
	}

	/**
	 * Writes the document (that should have been opened by {@link #write(String)} before).
	 * 
	 * @param serializer
	 *            Serializer to use for writing.
	 * @throws XMLFileException
	 *             If writing or IO fails.
	 */
	@Override
	protected void writeElement(XmlSerializer serializer) throws XMLFileException {

		// write preferences only
		writePreferences(serializer);
	}

	/**
	 * Writes a "milerio_preferences" section into the XML output stream.
	 * 
	 * @param serializer
	 *            XML serializer used to write.
	 * @throws XMLFileException
	 *             If something goes wrong during writing.
	 */
	private void writePreferences(XmlSerializer serializer) throws XMLFileException {
		log.debug("PreferencesFile.writePreferences: IN");

		try {
			String root;

			root = getTagName(1);

			serializer.startTag(null, root);
			// The product id is written so that parsePreferences can match this section when
			// loading.
			serializer.attribute(null, "product", String.valueOf(settings.getResourceInteger()));

			// write groups/preferences
			writeGroup(serializer, getPreferences(), 0, false);

			serializer.endTag(null, root);
		}
		catch (IllegalArgumentException | IllegalStateException | IOException e) {
			throw new XMLFileException(e.getMessage(), e);
		}

		log.debug("PreferencesFile.writePreferences: OUT");
	}

	/**
	 * Writes a group into the specified serializer.
	 * 
	 * @param serializer
	 *            Serializer to use.
	 * @param group
	 *            Group to write.
	 * @param index
	 *            Index of this group in the XML file.
	 * @param isGroup
	 *            = false if the root group needs to be written...
	 * @throws XMLFileException
	 *             If something fails.
	 */
	protected void writeGroup(XmlSerializer serializer, PropertyGroup group, int index, boolean isGroup)
			throws XMLFileException {

		log.debug("PreferencesFile.writeGroup: IN");

		String tag = null;

		try {
			// open group element if a sub group shall be written
			if (isGroup) {
				// get tag for group
				tag = getTagName(2);
				// open tag with name/index attributes
				serializer.startTag(null, tag);
				// A sub group without a name aborts the write after its start tag has been
				// emitted.
				if (group.getName() == null || group.getName().length() == 0) {
					throw new XMLFileException("A sub group may not have an empty name.");
				}
				serializer.attribute(null, "name", group.getName());
				// write index
				serializer.attribute(null, "index", String.valueOf(index));
			}

			// write properties of this group
			Properties p = group.getProperties();
			// Keys are sorted so the output order does not depend on the Properties hash order.
			String[] arr = p.keySet().toArray(new String[0]);
			Arrays.sort(arr);
			for (String name : arr) {
				writePreference(serializer, name, p.getProperty(name));
			}

			// write child groups
			for (int i = 0; i < group.getChildCount(); i++) {
				PropertyGroup subGroup = group.getChild(i);
				// The index is 1-based among siblings; for example, the first child is written
				// with index="1".
				writeGroup(serializer, subGroup, i + 1, true);
			}

			// close group if a sub group has been written
			if (isGroup) {
				serializer.endTag(null, tag);
			}

		}
		catch (IOException e) {
			throw new XMLFileException(e.getMessage(), e);
		}

		log.debug("PreferencesFile.writeGroup: OUT");
	}

	/**
	 * Writes a single setting.
	 * 
	 * @param serializer
	 *            Serializer to use.
	 * @param name
	 *            Name of the property.
	 * @param value
	 *            Value of the property.
	 * @throws XMLFileException
	 *             If XML writing fails.
	 */
	private void writePreference(XmlSerializer serializer, String name, String value) throws XMLFileException {

		log.debug("PreferencesFile.writePreference: IN");

		try {
			String tag;

			// <setting> tag
			tag = getTagName(3);
			serializer.startTag(null, tag);
			// write attributes
			serializer.attribute(null, "name", name);
			// write data
			serializer.text(value);
			// close setting
			serializer.endTag(null, tag);
		}
		catch (IllegalArgumentException | IllegalStateException | IOException e) {
			throw new XMLFileException(e.getMessage(), e);
		}

		log.debug("PreferencesFile.writePreference: OUT");
	}

	/**
	 * Checks if the specified mode is active.
	 * 
	 * @param mode
	 *            Mode to check.
	 * @return True if the mode is active.
	 */
	private boolean isModeActive(Mode mode) {
		boolean result;

		// "Active" here means the section for the current mode has already been found.
		switch (mode) {
			case MODE_FINDPRODUCT:
				result = isProductFound();
				break;
			case MODE_LOADPREFERENCES:
				result = isPreferencesFound();
				break;
			default:
				result = false;
		}

		return result;
	}

	/**
	 * Registers all tags (in numeric order).
	 */
	@Override
	protected void registerTags() {
		// These ids must match the numbers used in readElement, parseGroup, getRootTag and the
		// write methods.
		registerTag("preference_file", 0);
		registerTag("milerio_preferences", 1);
		registerTag("group", 2);
		registerTag("setting", 3);
	}

	/**
	 * @return the productFound
	 */
	public boolean isProductFound() {
		return productFound;
	}

	/**
	 * @param productFound
	 *            the productFound to set
	 */
	private void setProductFound(boolean productFound) {
		this.productFound = productFound;
	}

	/**
	 * @return true if preferences were found.
	 */
	protected boolean isPreferencesFound() {
		return preferencesFound;
	}

	/**
	 * @param preferencesFound
	 *            true if preferences were found.
	 */
	protected void setPreferencesFound(boolean preferencesFound) {
		this.preferencesFound = preferencesFound;
	}

	/**
	 * Getter for the preferences parsed.
	 * 
	 * @return the preferences
	 */
	public PropertyGroup getPreferences() {
		return preferences;
	}

	/**
	 * Setter for preferences (best used for writing only).
	 * 
	 * @param preferences
	 *            the preferences to set
	 */
	protected void setPreferences(PropertyGroup preferences) {
		// Stores the reference, not a copy. getPreferences then returns the caller's group.
		this.preferences = preferences;
	}

	/**
	 * Getter for the cache (short) name.
	 * 
	 * @return the cache name.
	 */
	public String getCacheFileName() {
		return cacheFileName;
	}

	/**
	 * Setter for the cacheName (shortname).
	 * 
	 * @param cacheFileName
	 *            the cacheFileName to set
	 */
	private void setCacheFileName(String cacheFileName) {
		this.cacheFileName = cacheFileName;
	}

	/**
	 * Getter for the file found.
	 * 
	 * @return the file
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Setter for the file found.
	 * 
	 * @param file
	 *            File that has been found.
	 */
	private void setFile(File file) {
		this.file = file;
	}

	/**
	 * Getter for the file path associated with this instance.
	 * 
	 * @return File path associated with this instance (maybe not existing).
	 */
	public String getFilePath() {
		// Throws NullPointerException when no file has been located.
		return file.getAbsolutePath();
	}

	/**
	 * @return true if preferences file has been found.
	 */
	public boolean hasFile() {
		// False both when no file was located and when the path does not exist.
		return file != null && file.exists();
	}

	/**
	 * @return the mode
	 */
	protected Mode getMode() {
		return mode;
	}

	/**
	 * @param mode
	 *            the mode to set
	 */
	protected void setMode(Mode mode) {
		this.mode = mode;
	}

	/**
	 * @return Supported version of this file.
	 */
	@Override
	protected double getSupportedVersion() {
		return 1.0;
	}

	/**
	 * @return Root tag to use (0="preference_file").
	 */
	@Override
	protected int getRootTag() {
		return 0;
	}

}
