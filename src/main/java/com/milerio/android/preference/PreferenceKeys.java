package com.milerio.android.preference;

/**
 * Keys of the common preferences (see res/xml/preferences.xml) and of the values the library
 * stores itself.
 */
public final class PreferenceKeys {

	public static final String ABOUT = "about";
	public static final String WEBSITE = "website";
	public static final String SUPPORT = "support";
	public static final String MANUAL = "manual";
	public static final String LICENSE = "license";
	public static final String APP_INFO = "app_info";
	public static final String WELCOME = "welcome";
	public static final String PRIVACY_POLICY = "privacy_policy";
	public static final String TERMS_OF_USE = "terms_of_use";
	public static final String PERMISSIONS = "permissions";
	public static final String DEVICE_ID = "device_id";
	public static final String IMPORT_FILE = "import_file";
	public static final String EXPORT_SETTINGS = "export_settings";
	public static final String CHANGE_PASSWORD = "change_password";

	/** Key under which {@link com.milerio.android.HashedPreference} stores the encoded value. */
	public static final String HASHED_VALUE = "hashed_value";

	private PreferenceKeys() {
	}
}
