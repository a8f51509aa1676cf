/*
 * Maintains the app's preferences through registered filters that translate between a property
 * file and the internal preference store. registerFilter rejects a duplicate filter name or field
 * name. Loading applies every filter from the file to the store, and saving collects every filter
 * from the store into a new property group. loadPreferences also takes pending imported XML from
 * SettingsImporter, writes it to the cache file and reports whether values changed.
 * loadPreferencesFrom and createPreferenceFile use a separate import/export file in the cache
 * directory.
 */
package com.milerio.android.preference;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.milerio.android.TApplication;
import com.milerio.android.res.AppResources;
import com.milerio.android.util.FileUtils;
import com.milerio.android.util.MediaUtils;
import com.milerio.android.util.PropertyGroup;
import com.milerio.android.util.TextFileWriter;
import com.milerio.android.util.UriHelper;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Class to maintain all Preferences.
 */
public class PreferencesAdmin {

	protected static Logger2 logger = LoggerFactory.getLogger("ACME Preferences");

	/**
	 * Set by the first two-argument getInstance; the no-argument getInstance returns null before
	 * that.
	 */
	private static PreferencesAdmin instance = null;
	private final Context context;
	private final PreferencesFile preferenceFile;
	private final PreferencesFile importExportFile;
	private final DefaultedPreferenceStore definitions;
	private PreferencesListener listener;
	private final Map<String, PreferenceFilter> filters;
	private final Set<String> fieldNames;
	private final SettingsImporter statusTracker;

	/**
	 * Preference Listener <br>
	 * Listener for load event of preference file.
	 */
	public interface PreferencesListener {
		public void onLoaded();
	}

	protected PreferencesAdmin(TApplication app, DefaultedPreferenceStore definitions) {
		super();
		context = app.getApplicationContext();
		// Passing "" as the format argument gives the plain file name; createBackupName passes a
		// timestamp to the same resource.
		final String fileName = context.getString(AppResources.StringIds.preferences_file_name, "");
		preferenceFile = PreferencesFile.loadWithFallback(app, fileName);
		final String exportFileName = "importexport.xml";
		importExportFile = PreferencesFile.loadFromCacheDir(app, exportFileName);
		this.definitions = definitions;
		this.listener = null;
		this.filters = new HashMap<String, PreferenceFilter>();
		this.fieldNames = new HashSet<String>();
		this.statusTracker = SettingsImporter.getInstance(app);
	}

	public static PreferencesAdmin getInstance(TApplication app, DefaultedPreferenceStore definitions) {
		if (instance == null) {
			// Later calls return the first instance and ignore their arguments.
			instance = new PreferencesAdmin(app, definitions);
		}
		return instance;
	}

	public static PreferencesAdmin getInstance() {
		return instance;
	}

	/**
	 * Preference filters need to be registered to check if all preference field names are unique.
	 *
	 * @param filter
	 *            - filter for any kind of preference group
	 *
	 * @throws PreferenceException
	 *             - field names are not unique
	 */
	public void registerFilter(PreferenceFilter filter) throws PreferenceException {
		String filterName = filter.getFilterName();
		if (filters.containsKey(filterName)) {
			throw new PreferenceException("Internal Exception: Preference filter with name '" + filterName + "' already exists.");
		}
		// Fields are checked before the filter is stored, so a clash leaves the filter
		// unregistered; migrate and initDefaults run only for accepted filters.
		registerFields(filterName, filter.getFieldNames());
		filters.put(filterName, filter);
		filter.migrate(definitions);
		filter.initDefaults(context);
	}

	public boolean loadPreferences(boolean rename, boolean showDialog) {
		String msg = "";
		statusTracker.reload();
		String text = "";
		boolean hasPendingXml = statusTracker.hasPendingXml();
		if (hasPendingXml) {
			try {
				// Pending XML is taken from the tracker and written to the cache file named by
				// preferenceFile.
				text = statusTracker.takePendingXml();
				File file = new File(context.getCacheDir(), preferenceFile.getCacheFileName());
				TextFileWriter.writeText(file, text);
			} catch (IOException e) {
				msg = e.getLocalizedMessage();
				statusTracker.setState(SettingsImporter.ImportState.ERR_INTERNAL, e.getMessage());
			}
		}
		preferenceFile.locateFile();
		final String fileOrigin = preferenceFile.getFilePath();
		final String fileImported = fileOrigin + ".imported"; //$NON-NLS-1$

		final boolean existed = preferenceFile.hasFile();
		boolean loaded = false;
		boolean changed = false;
		// A failed write of the pending XML leaves msg set, which skips loading altogether.
		if (msg.length() == 0) {
			try {
				PropertyGroup priorPropertyGroup = null;
				loaded = false;
				if (hasPendingXml) {
					// Snapshot of what the filters collect from the store, taken before the load
					// so it can be compared afterwards.
					priorPropertyGroup = collectFilters(definitions);
				}

				loadFromFile(preferenceFile);

				loaded = true;
				if (hasPendingXml) {
					preferenceFile.deleteFile();
					// changed is true when the filters collect different properties after the load
					// than before it.
					changed = !priorPropertyGroup.equals(collectFilters(definitions));
				} else if (rename) {
					// For a normal load with rename, prefs.xml would become prefs.xml.imported,
					// and both paths are passed to MediaUtils.scanFiles.
					FileUtils.moveFileByPath(fileOrigin, fileImported);
					MediaUtils.scanFiles(context, new String [] {fileOrigin, fileImported});
				}
			} catch (final PreferenceException ex) {
				msg = ex.getLocalizedMessage();
				logger.error("PreferencesAdmin.loadPreferences: NO Properties loaded:\n%s", msg);
			} catch (final IOException ioe) {
				msg = ioe.getLocalizedMessage();
				logger.error("PreferencesAdmin.loadPreferences: Could not rename preference file '%1$s' to '%2$s':\n%3$s", fileOrigin, fileImported, //$NON-NLS-1$
						ioe.getLocalizedMessage());
			}
		}

		// When the load succeeded on pending XML, a toast shows only if values changed. When it
		// failed, a toast shows only if the file existed and an error message was recorded.
		if (showDialog) {
			text = null;
			if (loaded) {
				if (hasPendingXml) {
					if (changed) {
						// An INFO status becomes OK once the import has actually changed values.
						if (statusTracker.getStatus() == SettingsImporter.StatusLevel.INFO) {
							statusTracker.setState(SettingsImporter.ImportState.OK, null);
						}
						text = context.getString(AppResources.StringIds.preferences_import_applied);
					}
				} else {
					text = context.getString(AppResources.StringIds.preferences_loaded_from_file, fileOrigin);
				}
				if (text != null) {
					Toast.makeText(context, text, Toast.LENGTH_LONG).show();
				}
			} else if (existed && msg.length() > 0) {
				if (hasPendingXml) {
					statusTracker.setState(SettingsImporter.ImportState.ERR_LOAD_FAILED, msg);
					text = context.getString(AppResources.StringIds.preferences_import_failed, msg);
				} else {
					text = context.getString(AppResources.StringIds.preferences_load_failed, fileOrigin, msg);
				}
				if (text != null) {
					Toast.makeText(context, text, Toast.LENGTH_LONG).show();
				}
			}
		}
		// Tracker state is saved only when an import was pending.
		if (hasPendingXml) {
			statusTracker.saveSettings();
		}
		return loaded;
	}

	public void loadPreferencesFrom(Uri uri) throws PreferenceException {

		try {
			// The URI content is copied to the import/export file first; the copy is deleted only
			// after a successful load.
			FileUtils.copyUriToFile(context, uri, importExportFile.getFile());
			loadFromFile(importExportFile);
			importExportFile.deleteFile();
		} catch (final IOException e) {
			final String fileName = UriHelper.getDisplayName(context, uri);
			throw new PreferenceException("Cannot load the preference file '" + fileName + "'");
		}
	}

	private void loadFromFile(PreferencesFile file) throws PreferenceException {
		logger.info("PreferencesAdmin.loadPreferences: IN");
		// The listener fires before the file is read, so it is called even when the load then
		// fails.
		if (listener != null) {
			listener.onLoaded();
		}
		final PropertyGroup properties = file.loadFromFile();
		// An empty property group counts as a failed read and carries the file's own error
		// message.
		if (properties.isEmpty()) {
			throw new PreferenceException(file.getErrorMessage());
		}
		logger.info("PreferencesAdmin.loadPreferences: Properties loaded");

		if (!properties.isEmpty()) {
			applyFilters(properties, definitions);
		}

		verifyFields(false);
		logger.info("PreferencesAdmin.loadPreferences: OUT");
	}

	/**
	 * Creates the preferences file to be exported.
	 *
	 * @throws PreferenceException
	 */
	public void createPreferenceFile() throws PreferenceException {
		try {
			final String fileName = importExportFile.getFilePath();
			FileUtils.createFile(fileName, false);
			savePreferences(importExportFile);
		} catch (final IOException e) {
			throw new PreferenceException("Cannot create the preference file '" + importExportFile.getFilePath() + "'");
		}
	}

	public void savePreferences(PreferencesFile preferenceFile) throws PreferenceException {
		logger.info("PreferencesAdmin.savePreferences: IN");
		final PropertyGroup properties = collectFilters(definitions);
		// Nothing is written when no filter contributes properties, but an error message already
		// present on the file still raises an exception.
		if (!properties.isEmpty()) {
			preferenceFile.savePreferences(properties);
		}
		final String msg = preferenceFile.getErrorMessage();
		if (msg != null && msg.length() != 0) {
			String msgText;

			msgText = String.format("PreferencesAdmin.savePreferences: Properties could not be saved:\n%s", preferenceFile.getErrorMessage());
			logger.error(msgText);
			throw new PreferenceException(msgText);
		}
		logger.info("PreferencesAdmin.savePreferences: OUT");
	}

	/**
	 *
	 * Check if all fields of the preferences file were processed by the filter definitions.
	 */
	public void verifyFields(boolean silentMode) {
		// Every stored preference key not registered by a filter logs a MISSING warning;
		// silentMode hides only the FOUND lines.
		final Set<String> fields = definitions.getPrefs().getAll().keySet();
		for (String field : fields) {
			if (!fieldNames.contains(field)) {
				logger.warn("+++ MISSING +++ '%s'", field);
			} else {
				if (!silentMode) {
					logger.debug("+++ FOUND   +++ '%s'", field);
				}
			}
		}
	}

	/**
	 * Apply registered filters to map Property File to internal Preferences
	 *
	 * @param internal
	 * @param file
	 */
	protected void applyFilters(PropertyGroup file, DefaultedPreferenceStore internal) throws PreferenceException {
		PreferenceFilter filter;
		Set<String> keys;
		keys = filters.keySet();
		// Filters run in HashMap key order, which is unspecified, so no order between filters can
		// be relied on.
		for (String key : keys) {
			filter = filters.get(key);
			if (filter != null) {
				filter.fromFileToInternal(file, internal);
			}
		}
	}

	/**
	 * Collect Preferences defined in all registered filters.
	 *
	 * @param internal
	 * @return -
	 */
	protected PropertyGroup collectFilters(DefaultedPreferenceStore internal) {
		PreferenceFilter filter;
		Set<String> keys;
		PropertyGroup file;

		file = new PropertyGroup();
		keys = filters.keySet();
		for (String key : keys) {
			filter = filters.get(key);
			if (filter != null) {
				filter.fromInternalToFile(internal, file);
			}
		}
		return file;
	}

	protected void registerFields(String filter, Set<String> field) throws PreferenceException {
		// All names are checked before any is added, so a clash adds none of them.
		for (String name : field) {
			if (fieldNames.contains(name)) {
				throw new PreferenceException("Internal Exception: Field name already exists: Filter: '" + filter + "' Field Name:'" + name + "'");
			}
		}
		fieldNames.addAll(field);
	}

	public File getFile() {
		return importExportFile.getFile();
	}

	public void resetImportExportFile() {
		importExportFile.deleteFile();
	}

	/**
	 * Creates a file name containing a timestamp
	 * to backup preference files.
	 * @return file name
	 */
	public String createBackupName() {
		// The stamp is an underscore plus the current time, used as the format argument of the
		// file-name resource.
		String stamp = String.format("_%s",
				com.milerio.commons.util.DateFormats.TIMESTAMP_FORMAT.format(new Date()));
		return context.getString(AppResources.StringIds.preferences_file_name, stamp);
	}
}
