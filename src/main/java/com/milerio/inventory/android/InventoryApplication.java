/*
 * Application class for the inventory app. At start-up it sets up the platform layer and makes
 * sure stored device settings exist. It works out an edition letter and an item limit from a
 * package name. getEdition resolves these lazily from the app's own package with the demo limit
 * forced, and applyEdition can redo this for another package. getSession creates one shared
 * Bluetooth session on first use and starts a license check while the edition is still unknown.
 * The remaining overrides supply the inventory versions of licensing, billing, preference filters,
 * permissions and display strings.
 */
package com.milerio.inventory.android;

import com.milerio.android.TApplication;
import com.milerio.android.activity.WelcomeActivity;
import com.milerio.android.license.License;
import com.milerio.android.license.LicenseInfo;
import com.milerio.android.permission.Permission;
import com.milerio.android.permission.PermissionItem;
import com.milerio.android.preference.PreferencesAdmin;
import com.milerio.android.preference.PreferenceException;
import com.milerio.android.util.FileUtils;
import com.milerio.android.vending.billing.BillingEnvironment;
import com.milerio.inventory.android.billing.InventoryBillingEnvironment;
import com.milerio.inventory.android.license.InventoryLicenseInfo;
import com.milerio.inventory.android.preference.InventoryPreferences;
import com.milerio.inventory.android.resources.R;
import com.milerio.inventory.welcome.WelcomeConfig;
import com.milerio.license.CheckThrottle;
import com.milerio.stdio.StdioInit;
import com.milerio.stdio.android.AndroidPlatform;
import com.milerio.stdio.android.preference.DeviceSettingsCodec;
import com.milerio.stdio.android.preference.StdioPreferences;
import com.milerio.stdio.datasource.DatasourceType;
import com.milerio.stdio.device.DatasourceDevice;
import com.milerio.zxing.client.android.preference.ZxingSettings;

import java.util.List;

public class InventoryApplication extends TApplication {
	
	private BluetoothAvailability session;
	/**
	 * Holds a character code ('D', 'B', 'T' or 'U') as an Integer, and stays null until
	 * applyEdition runs.
	 */
	private Integer edition = null;
	/**
	 * Starts at 100 and is replaced by every applyEdition call.
	 */
	private int itemLimit = 100;
	private CheckThrottle quota = new CheckThrottle(10, 20);

	@Override
	public void onCreate() {
		// The platform layer is set up before super.onCreate runs, so it is in place during the
		// base class's start-up.
		StdioInit.init(new AndroidPlatform(this.getApplicationContext()));
		
		super.onCreate();
		
		DeviceSettingsCodec codec = new DeviceSettingsCodec(this);
		// If the stored device settings cannot be loaded for any reason, a Bluetooth client device
		// is saved as the default.
		try {
			codec.load();
		} catch (Exception pException) {
				codec.save(new DatasourceDevice(DatasourceType.BLUETOOTH_CLIENT));
		}		
	}
	
	@Override
	public String getApplicationName() {
		return super.getString(R.string.application_name);
	}
	
	@Override
	public String getVersionDetail() {
		// The edition letter selects the string resource, and the item limit is formatted into it.
		// 'D' and any unknown letter fall back to the trial limit message. For example, edition
		// 'U' with a limit of 500 formats the unlimited text with 500.
		int maxItems = this.getItemLimit();
		
		int resourceId;
		switch (getEdition()) {
		case 'B': resourceId = R.string.application_version_detail_business; break;
		case 'T': resourceId = R.string.application_version_detail_test; break;
		case 'U': resourceId = R.string.application_version_detail_unlimited; break;
		default:  resourceId = R.string.messagebox_item_limit_exceed_message_trial;
		}
		
		return super.getString(resourceId, maxItems);
	}

	@Override
	public WelcomeActivity.WelcomeConfig getWelcomeConfig() {
		return new WelcomeConfig();
	}

	@Override
	public String[] getAlternatePackages(String pPackage) {
		String[] alternates;
		// Unlicensed apps report no alternate packages. Licensed ones report the personal and
		// business packages.
		if (isLicensed() == false) {
			alternates = null;
		}
		else {
			alternates = new String[]{"com.milerio.inventory.android.personal", "com.milerio.inventory.android.business"};
		}
		return alternates;
	}

	@Override
	public boolean isLicensed() {
		// With no cached result and no way to verify, false is cached and the base check is
		// skipped. Otherwise the base class decides.
		if (licensed == null && canVerifyLicense() == false) {
			licensed = false;
			return false;
		}
		return super.isLicensed();
	}

	public boolean isDemo() {
		return getEdition() == 'D';
	}

	public int getItemLimit() {
		return itemLimit;
	}
	
	public CheckThrottle getQuota() {
		return quota;
	}
	
	/** Triggers a license check while the edition is unknown; returns whether the edition was already known */
	public boolean ensureEdition() {
		boolean isDetermined = true;
		if(edition == null) {
			super.getLicenseInfo().check();
			// The result is false even if check() sets the edition during this call.
			isDetermined = false;
		}
		return isDetermined;
	}
	
	/**
	 * Synchronized so that concurrent first calls create and register exactly one session. The
	 * session is registered in SessionStore under its identifier only when it is created.
	 */
	public synchronized BluetoothAvailability getSession() {
		if (this.session == null) {
			session = new BluetoothAvailability(
					this, 
					getPreferences().getPrefs());
			
			SessionStore.getInstance(this).register(session.getIdentifier());
			
			// On session creation, always ensure edition option is known
			ensureEdition();
		}
		
		return session;
	}
	
	@Override
	protected License createLicenseManager() {
		return new InventoryLicense(this);
	}

	@Override
	public LicenseInfo createLicenseInfo() {
		return new InventoryLicenseInfo(this);
	}

	@Override
	public BillingEnvironment createBillingHelper() {
		return InventoryBillingEnvironment.create(this);
	}

	/**
	 * The package is matched against the fixed package names first, then against the inherited
	 * alternatePackages, so the fixed names win. For example, the personal package gives 'B' and
	 * the business limit, alternatePackages[1] gives 'T' and 40, and a null or unmatched package
	 * gives 'D' and always forces the demo limit.
	 */
	public void applyEdition(String pPackage, boolean pForceDemo) {
		// Determine edition based upon package
		if (pPackage == null) {
			edition = Integer.valueOf('D');
			pForceDemo = true;
		} 
		else if ("com.milerio.inventory.android.personal".equals(pPackage)) {
			edition = Integer.valueOf('B');
			itemLimit = super.getResources().getInteger(R.integer.application_items_limit_business);
		}
		else if ("com.milerio.inventory.android.business".equals(pPackage)) {
			edition = Integer.valueOf('U');
			itemLimit = super.getResources().getInteger(R.integer.application_items_limit_unlimited);
		}
		else if ("com.milerio.inventory.android.test".equals(pPackage)) {
			edition = Integer.valueOf('T');
			itemLimit = super.getResources().getInteger(R.integer.application_items_limit_test);
		} 
		else if (this.alternatePackages[1].equals(pPackage)) {
			edition = Integer.valueOf('T');
			itemLimit = 40;
		}
		else if (this.alternatePackages[0].equals(pPackage)) {
			edition = Integer.valueOf('B');
			itemLimit = 50;
		} 
		else {
			edition = Integer.valueOf('D');
			pForceDemo = true;
		}
		
		// Force limit to DEMO
		if (pForceDemo) {
			itemLimit = super.getResources().getInteger(R.integer.application_items_limit_demo);
		}
	}
	
	@Override
	public int getEdition() {
		// The first call resolves from the app's own package with demo forced. An installed
		// business package therefore reads as 'U' but with the demo item limit, until applyEdition
		// is called again without forcing.
		if (edition == null) {
			String pPackage = this.getPackageName();
			applyEdition(pPackage, true);
		}
		return edition.intValue();
	}
	
	@Override
	protected void addPreferenceFilters(PreferencesAdmin admin) {
		// A PreferenceException is logged, and the filters after the failing one are not
		// registered.
		try {
			admin.registerFilter(ZxingSettings.create(this, false));
			admin.registerFilter(StdioPreferences.getInstance());
			admin.registerFilter(InventoryPreferences.getInstance());
		}
		 catch (PreferenceException pex) {
			 logError(pex.getMessage());
		 }
	}

	@Override
	protected void collectPermissions(List<PermissionItem> items) {
		// The device ID for the license, the scanner search, and license files on legacy storage
		items.add(new PermissionItem(Permission.READ_PHONE_STATE, true));
		items.add(new PermissionItem(Permission.ACCESS_FINE_LOCATION, false));
		// Write access to external storage is requested only when legacy storage is in use.
		if (FileUtils.isLegacyStorage()) {
			items.add(new PermissionItem(Permission.WRITE_EXTERNAL_STORAGE, false));
		}
	}
}
