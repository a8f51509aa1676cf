package com.milerio.android;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.milerio.android.activity.ManualLicense;
import com.milerio.android.activity.WelcomeActivity;
import com.milerio.android.license.License;
import com.milerio.android.license.LicenseInfo;
import com.milerio.android.permission.PermissionConfiguration;
import com.milerio.android.permission.PermissionItem;
import com.milerio.android.permission.PermissionManager;
import com.milerio.android.preference.DefaultedPreferenceStore;
import com.milerio.android.preference.PreferencesAdmin;
import com.milerio.android.res.AppResources;
import com.milerio.android.res.R;
import com.milerio.android.util.AssetPaths;
import com.milerio.android.util.CipherUtils;
import com.milerio.android.util.FileUtils;
import com.milerio.android.util.UriHelper;
import com.milerio.android.vending.billing.BillingEnvironment;
import com.milerio.android.vending.billing.activity.IabListActivity;
import com.milerio.commons.app.AppCallbacks;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.security.certificate.CertificateLoader;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

/**
 * Application base that owns the license manager, billing environment and preference store.
 * Subclasses customise it through the protected and overridable factory methods.
 */
public class TApplication extends Application implements AppCallbacks {

	private static final Logger2 log = LoggerFactory.getLogger("TEC-IT");

	public static final String[] TEST_PRODUCT_IDS = {"android.test.purchased", "android.test.refunded",
			"android.test.canceled", "android.test.item_unavailable"};

	private DeviceIds deviceIds = null;
	private String versionName = null;
	private int versionCode;
	private License licenseManager = null;
	private LicenseInfo licenseInfo = null;
	private BillingEnvironment billingHelper;
	private DefaultedPreferenceStore preferences = null;

	private static Boolean debuggable = null;

	/** The last answer of isLicensed(); null until it is first asked. */
	protected Boolean licensed = null;

	/**
	 * Package names of the app's other editions, which a licence may name instead of this
	 * package. Read from the string array resource alternate_packages in onCreate.
	 */
	protected String[] alternatePackages;

	@Override
	public void onCreate() {
		super.onCreate();

		// The log level is set before anything else so that all later startup steps already log at
		// it. Debuggable builds get level 0, all others level 3.
		log.setLevel(isDebuggable() ? (short) 0 : (short) 3);
		alternatePackages = getResources().getStringArray(R.array.alternate_packages);

		// Permissions are collected first, before the license manager exists.
		initPermissions();

		// The license manager must exist before AppInfo.init, which stores it, and before
		// initBilling, whose hasBilling() reads its billing config.
		this.licenseManager = createLicenseManager();
		AppInfo.init(this);
		initPreferences();
		initBilling();

		// License info is built on first use: here, after initBilling, so a billing result from the
		// helper can be part of it, unless the billing helper asked for it already. The reload runs
		// last so that it sees that info.
		getLicenseManager().setLicenseInfo(getLicenseInfo());
		getLicenseManager().reload();
	}

	protected License createLicenseManager() {
		return new License(this);
	}

	// ----- DEMO -----

	/**
	 * @return True if the app has been installed with the ".demo" suffix in the
	 *         package name
	 */
	public boolean isDemo() {
		// Depends only on the package name suffix, so renaming the package changes the result.
		return super.getPackageName().endsWith(".demo");
	}

	// ----- DEVICE IDS -----

	public DeviceIds getDeviceIds() {
		// Created lazily on the first call and reused afterwards. This is not synchronized.
		if (this.deviceIds == null)
			this.deviceIds = DeviceIdsFactory.create(this);
		return this.deviceIds;
	}

	public boolean hasDeviceIdentifier() {
		return !TextUtils.isEmpty(getDeviceIdentifier());
	}

	/**
	 * True if testId equals any prefixed identifier (HIMEI, IMEI, serial, RIL serial) or the
	 * preferred Android ID. Identifiers that could not be read are null and never match. A null or
	 * empty testId is always false.
	 */
	public boolean matchesDeviceId(String testId) {
		if(TextUtils.isEmpty(testId)) {
			return false;
		}
		String hardwareImei = getHimeiIdentifier();
		String imei = getImeiIdentifier();
		String hardwareSerial = getSerialIdentifier();
		String ril = getRilSerialIdentifier();
		String androidId = getPreferredIdentifier();

		// compare all attributes, but only if non empty!!!
		boolean imeiMatches = false;
		if ((TextUtils.equals(hardwareImei, testId)
				|| TextUtils.equals(imei, testId)) == true) {
			imeiMatches = true;
		}

		// compare all attributes, but only if non empty!!!
		boolean serialMatches = false;
		if ((TextUtils.equals(hardwareSerial, testId)) == true) {
			serialMatches = true;
		}
		// compare all attributes, but only if non empty!!!
		boolean rilMatches = false;
		if ((TextUtils.equals(ril, testId)) == true) {
			rilMatches = true;
		}

		// compare all attributes, but only if non empty!!!
		boolean androidIdMatches = false;
		if ((TextUtils.equals(androidId, testId)) == true) {
			androidIdMatches = true;
		}

		if (imeiMatches || serialMatches || rilMatches || androidIdMatches) {
			return true;
		}
		return false;
	}

	public String getPreferredIdentifier() {
		return getIdentifier(Build.VERSION.SDK_INT > 28);
	}

	/**
	 *
	 * @param preferCleartext If true the "AID://" prefix is added
	 * @return The Android ID of the device
	 */
	public String getIdentifier(boolean preferCleartext) {
		return getDeviceIds().getAid(preferCleartext);
	}

	public String getImeiIdentifier() {
		return getDeviceIds().getImei(true);
	}

	public String getHimeiIdentifier() {
		return getDeviceIds().getHimei(true);
	}

	public String getSerialIdentifier() {
		return getDeviceIds().getSerial(true);
	}

	public String getRilSerialIdentifier() {
		return getDeviceIds().getRilSerial(true);
	}

	@Override
	public String getDeviceIdentifier() {
		// Falls back from HIMEI to serial, and to the Android ID only above API 28. It can
		// therefore be null on older devices.
		return getDeviceIds().getIdentifier(true);
	}

	// ----- EXTERNAL ACTIVITIES -----

	public Intent createSettingsIntent(String action) {
		// When the model string is exactly "HTC", input method settings open the explicit
		// LanguageSettings component, but only if it resolves. Otherwise the code falls through to
		// the generic path.
		if (action != null && action.equals(Settings.ACTION_INPUT_METHOD_SETTINGS) &&
				Build.MODEL.equals("HTC")) {
			Intent i = new Intent();
			i.setAction(Intent.ACTION_MAIN);
			i.setComponent(new ComponentName("com.android.settings", "com.android.settings.LanguageSettings"));
			if (countActivities(i) > 0) {
				return i;
			}
		}
		// If no activity resolves the action, the general settings screen is opened instead.
		if (countActivitiesFor(action) == 0) {
			log.warn("Missing activity " + action);
			action = Settings.ACTION_SETTINGS;
		}
		return new Intent(action);
	}

	@Deprecated
	public String getSupportedLanguages() {
		return "de,en,es,it,zh-rCN,";
	}

	// ----- VERSION -----

	public String getVersionName() {
		// Name and code are read together once and cached. On failure the name becomes "none" and
		// the code stays 0, and the read is not retried.
		if (versionName != null)
			return versionName;

		try {
			PackageInfo pInfo = super.getPackageManager().getPackageInfo(super.getPackageName(), 0);
			versionName = pInfo.versionName;
			versionCode = pInfo.versionCode;

		} catch (Throwable ex) {
			log.exception("Error in setting version", ex);
			versionName = "none";
		}

		return versionName;
	}

	/**
	 * @return The version name and version code separated by a dot
	 */
	public String getFullVersion() {
		// Example: version name "2.1" with code 35 gives "2.1.35".
		return getVersionName() + '.' + versionCode;
	}

	/**
	 * @return The version code (cf. Android documentation) or 0 if the
	 *         application version cannot be read
	 */
	public int getVersionCode() {
		// A null name means the package info has not been read yet. Reading the name also fills
		// versionCode.
		if (versionName == null)
			getVersionName();
		return versionCode;
	}

	public boolean hasInternetPermission() {
		return getDeviceIds().checkPermission("android.permission.INTERNET");
	}

	// ----- LOGS -----

	public static void logDebug(String text) {
		log.debug(text);
	}

	public static void logInfo(String text) {
		log.info(text);
	}

	public static void logWarning(String text) {
		log.warn(text);
	}

	public static void logError(String message) {
		log.error(message);
	}

	/**
	 * Logs an exception as error in default location.
	 * @param location String
	 * @param error Throwable
	 */
	public static void logException(String location, Throwable error) {
		log.exception(location, error);
	}

	// ----- LANGUAGE -----

	public static String getLanguageTag() {
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();
		String region = locale.getCountry();
		// Only Chinese gets a region, in resource form: zh_CN gives "zh-rCN". Other languages stay
		// bare, such as "de".
		if (Locale.SIMPLIFIED_CHINESE.getLanguage().equals(lang)) {
			lang += "-r" + region;
		}
		return lang;
	}

	/**
	 * @param supportedLanguages A comma separated string of the supported
	 *			language codes
	 * @return The base path of the localized files
	 */
	@Deprecated
	public static String getHelpPath(String supportedLanguages) {
		return AssetPaths.getBasePath() + getLocalizedHelpDir(supportedLanguages);
	}

	/**
	 * @param supportedLanguages A comma separated string of the supported
	 *			language codes
	 * @return The sub path of the localized help version
	 */
	@Deprecated
	public static String getLocalizedHelpDir(String supportedLanguages) {
		String lang = getLanguageTag();

		// This is a plain substring test. With "de,en,es,it,zh-rCN," the tag "zh-rTW" is not found
		// and gives "html-en/".
		if (!supportedLanguages.contains(lang))
			lang = "en";

		return "html-" + lang + '/';
	}

	// ----- ACTIVITIES SUPPORT -----

	public int countActivitiesFor(String action) {
		Intent intent = new Intent(action);
		return countActivities(intent);
	}

	public int countActivities(Intent intent) {
		PackageManager packageManager = super.getPackageManager();
		// MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, meaning those an
		// implicit startActivity could launch.
		List<ResolveInfo> list =
				packageManager.queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
		return list.size();
	}

	/**
	 * Looks the activity up in this app's own manifest. Undeclared activities give false silently;
	 * other errors are logged and also give false.
	 */
	public boolean isActivityAvailable(Class<? extends Activity> clazz) {
		try {
			PackageManager pkgManager = super.getPackageManager();
			return pkgManager.getActivityInfo(new ComponentName(this,
					clazz), 0) != null;

		} catch (PackageManager.NameNotFoundException ex) {
			// Not available

		} catch (Throwable ex) {
			log.exception("Error while resolving " + clazz, ex);
		}

		return false;
	}

	public boolean isDebuggable() {
		// The result is cached in a static field shared by all instances. A failed read returns
		// false without caching, so the next call retries.
		if (debuggable == null) {
			try {
				debuggable = (super.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;

			} catch (Throwable ex) {
				log.exception("Error in setting version", ex);
				return false;
			}
		}

		return debuggable;
	}

	// ----- LICENSE INFO -----

	public License getLicenseManager() {
		return licenseManager;
	}

	/**
	 * @return the license info, created through createLicenseInfo() on the first call
	 */
	public LicenseInfo getLicenseInfo() {
		if (licenseInfo == null)
			licenseInfo = createLicenseInfo();
		return licenseInfo;
	}

	/**
	 * A license can be verified only on a device that has an identifier.
	 */
	public boolean canVerifyLicense() {
		return hasDeviceIdentifier();
	}

	/**
	 * Asks the license info; the answer is kept in {@link #licensed}. False while a validation
	 * is running.
	 */
	public boolean isLicensed() {
		licensed = getLicenseInfo().isLicensed();
		return licensed;
	}

	/**
	 * @return The edition letter: 'D' for a demo, 'U' otherwise. Apps with several editions
	 *         override this.
	 */
	public int getEdition() {
		return isDemo() ? 'D' : 'U';
	}

	/**
	 * @param pPackage The package name to find alternates for
	 * @return The package names of the other editions
	 */
	public String[] getAlternatePackages(String pPackage) {
		return alternatePackages;
	}

	public long getLicenseExpiry() {
		return licenseManager.getExpiry();
	}

	public X509Certificate getSigningCertificate() {
		try {
			// Any failure while loading "CERT.RSA" is logged and yields null.
			return CertificateLoader.loadCertificate("CERT.RSA");

		} catch (Throwable ex) {
			log.exception("Error while reading the application "
					+ "certificate: see in your META-INF", ex);
		}
		return null;
	}

	/**
	 * @return app name as defined in the resources
	 */
	@Override
	public String getProductName() {
		return getString(AppResources.StringIds.PRODUCT_NAME);
	}

	public boolean isPurchaseEnabled() {
		return getResources().getBoolean(AppResources.BooleanIds.PURCHASE_ENABLED);
	}

	public boolean isActivationEnabled() {
		return getResources().getBoolean(
				AppResources.BooleanIds.ACTIVATION_ENABLED);
	}

	public LicenseInfo createLicenseInfo() {
		BillingEnvironment billing = billingHelper;
		// Without a billing helper the license info is created with a null billing result.
		com.android.billingclient.api.BillingResult billingResult = billing != null ? billing
				.takeBillingResult(): null;
		return LicenseInfo.create(hasBilling(), getLicenseManager(),
				billingResult);
	}

	public String getEncryptedInfo() {
		String inner;
		try {
			inner = CipherUtils.create(
					CipherUtils.CipherAlgorithm.EM_DES, getKeyLabel())
					.convert(getPayloadPart1() + getPayloadPart2()
							+ getPayloadPart3() + getPayloadPart4());

		} catch (GeneralSecurityException ex) {
			inner = "";
		}

		return inner;
	}

	// ----- GLOBAL PREFERENCES -----

	protected boolean isPreferenceFilterEnabled() {
		return getResources().getBoolean(
				AppResources.BooleanIds.PREFERENCE_FILTER_ENABLED);
	}

	public void initPreferences() {
		// Filters must be registered before loadPreferences so they apply to the load.
		PreferencesAdmin admin = PreferencesAdmin.getInstance(this, getPreferences());
		addPreferenceFilters(admin);
		admin.loadPreferences(true, true);
	}

	protected void addPreferenceFilters(PreferencesAdmin admin) {
		// The default only logs. Apps with preference filters override this.
		log.error("Initialization Warning: No preference filters defined!");
	}

	public DefaultedPreferenceStore getPreferences() {
		if (preferences == null)
			preferences = createPreferences();
		return preferences;
	}
	
	public DefaultedPreferenceStore createPreferences() {
		return new DefaultedPreferenceStore(this, true);
	}

	/*
	 * This method is called in the onCreate() method of this class.
	 *
	 * <p>If billing is available, it creates the billing environment with
	 * createBillingHelper() (once) and initializes and starts it.
	 */
	public void initBilling() {
		// Initialize the Billing environment.
		if (hasBilling()) {
			// A helper that was created is kept. A null result leaves billing inactive, and
			// creation is attempted again on the next call. initEnvState always runs before
			// startup.
			if (billingHelper == null)
				billingHelper = createBillingHelper();

			if (billingHelper != null) {
				billingHelper.initEnvState();
				billingHelper.startup();
			}
		}
	}
	
	public boolean hasBilling() {
		// Needs both the IabListActivity declared in the manifest and a billing config. It reads
		// the license manager, so it must not run before that is set.
		return isActivityAvailable(IabListActivity.class)
			&& getLicenseManager().getBillingConfig() != null;
	}
	
	public boolean hasManualLicense() {
		return isActivityAvailable(ManualLicense.class);
	}

	/**
     * Should be overridden if the app has multiple permissions
     * @param items
     */
	protected void collectPermissions(List<PermissionItem> items) {
    }

	protected void initPermissions() {
		// Adds to the shared PermissionManager list. Overrides of collectPermissions run before
		// the license manager exists.
		PermissionConfiguration.initialize(this);
		collectPermissions(PermissionManager.getItems());
	}
	
	/*
	 * Creates the billing environment used by initBilling(). Derived classes
	 * override this method to provide their own BillingEnvironment.
	 *
	 * Return Value:
	 * An object of BillingEnvironment or it's subclass, null by default.
	 */
	public BillingEnvironment createBillingHelper() {
		return null;
	}

	/**
	 * Return Value:
	 * The BillingEnvironment created by initBilling(), or null.
	 */
	public BillingEnvironment getBillingHelper() {
		return billingHelper;
	}

	/**
	 * @param type The product type; null for all
	 * @return The SKUs the app sells through billing; none without billing
	 */
	public String[] getProductSkus(String type) {
		if (billingHelper == null)
			return new String[0];
		return billingHelper.getAllSkus().toArray(new String[0]);
	}

	public String getCustomName() {
		return null;
	}
	
	public String getAppTitle() {
		return "TEC-IT Application";
	}

	/**
	 * @return the application's name; the product name unless the app names itself otherwise
	 */
	public String getApplicationName() {
		return getProductName();
	}

	/**
	 * @return the text shown as version detail; the full version unless the app tells more
	 */
	public String getVersionDetail() {
		return getFullVersion();
	}
	
	@Override
	public int getResourceInteger() {
		return getResources().getInteger(AppResources.IntegerIds.APP_INTEGER);
	}	
	
	@Override
	public int getCompatibilityLevel() {
		return 1;
	}
	
	private static String getPayloadPart1() {
		return "14SqlRrir3TDeZK16isInHtp1s+YJ8SpA010KxjxyxrOo/zQ8+775BV0funNK8k02T00"
				+ "Ab6Qkisv";
	}
	
	private static String getPayloadPart2() {
		return "7QD1irgm3qo04OOypSeYSUZNBDr7HtqYDoDhSFBhDNJn5aalG1kI4HtPc2BoEOk97d8QJ"
				+ "f7tsiQ0";
	}
	
	private static String getPayloadPart3() {
		return "/zGEJj6u5ikJBjLYRaWZyNiHPia2E6RvIE4KMQ7UPlWiP567NkwqZtteROy4rKN28No+G"
				+ "RjsfwE5";
	}

	private static String getPayloadPart4() {
		return "5ktsE+v5BVPAmSBPYybuONjpFd/cZWYVySP2uUgSxzjO+4hl98nse3JRFxiWWAsd1jnpp"
				+ "Zw=";
	}

	private static String getKeyLabel() {
		return "Scan Data (original)";
	}

	/**
	 * Wrapper for calling the method for picking a file from an activity
	 * @param activity
	 * @param requestCode
	 */
	public void pickFile(Activity activity, int requestCode) {
		// Any MIME type is offered.
		FileUtils.pickFile(activity, requestCode, "*/*");
	}

	/**
	 * Imports the license file given as data of the intent.
	 * Shows a toast with an error message if nothing was imported.
	 * @param intent
	 */
	public void handleIntentData(Intent intent) {
		// A toast appears whenever nothing was imported: no data URI, an unmatched file name, or
		// an IOException. The exception message takes precedence over the generic text.
		Uri dataUri = intent.getData();
		boolean imported = false;
		String errorMessage = null;

		try {
			if (dataUri != null)
				imported = importLicenseFile(dataUri);

		} catch (IOException ex) {
			errorMessage = ex.getLocalizedMessage();
		}

		if (!imported) {
			if (errorMessage == null)
				errorMessage = getImportErrorMessage();
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Imports a license file to local file location.
	 * @param uri URI
	 * @return True if license was imported. False on license file type missmatch or error.
	 * @throws IOException On error while file importing.
	 */
	private boolean importLicenseFile(Uri uri) throws IOException {
		// The display name must equal a configured license file name exactly, and that license
		// kind must be enabled. Purchase is checked first. A matching file is copied to the cache
		// under that name and the license reloaded.
		String purchaseName = getString(AppResources.StringIds.PURCHASE_FILE_NAME);
		String activationName = getString(AppResources.StringIds.ACTIVATION_FILE_NAME);
		String fileName =UriHelper.getFileName(this, uri);

		if (isPurchaseEnabled() && purchaseName.equals(fileName)) {
			FileUtils.copyUriToCache(this, uri, purchaseName);
			getLicenseManager().reload();
			return true;
		}
		if (isActivationEnabled() && activationName.equals(fileName)) {
			FileUtils.copyUriToCache(this, uri, activationName);
			getLicenseManager().reload();
			return true;
		}
		// File name expected to be equal to license name
		return false;
	}

	/**
	 * Creates error string for import file error.
	 * @return Error
	 */
	private String getImportErrorMessage() {
		String purchase = getString(AppResources.StringIds.PURCHASE_FILE_NAME);
		String activation = getString(AppResources.StringIds.ACTIVATION_FILE_NAME);
		// When neither kind is enabled, the activation message is still returned.
		if (isPurchaseEnabled() && isActivationEnabled()) {
			return getString(AppResources.StringIds.IMPORT_ERROR_BOTH, purchase, activation);
		}
		if (isPurchaseEnabled()) {
			return getString(AppResources.StringIds.IMPORT_ERROR_PURCHASE, purchase);
		}
		return getString(AppResources.StringIds.IMPORT_ERROR_ACTIVATION, activation);
	}

	/**
	 * Creates optional welcome configuration.
	 * @return Welcome configuration or null.
	 */
	public WelcomeActivity.WelcomeConfig getWelcomeConfig() {
		return null;
	}

}
