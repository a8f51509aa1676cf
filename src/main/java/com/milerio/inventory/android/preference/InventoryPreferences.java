package com.milerio.inventory.android.preference;

import com.milerio.android.preference.PreferenceException;
import com.milerio.android.preference.PreferenceFilterBase;

/**
 * Preference filter of the inventory's own settings. The defaults of the fields are the
 * resources named after them (for example R.bool.bluetooth_device_enabled_default).
 */
public class InventoryPreferences extends PreferenceFilterBase {

	public static final String FILTER_NAME = "INVENTORY";
	public static final String VERSION_FIELD = "INVENTORY_VERSION";
	public static final int VERSION = 1;

	/** Whether the Bluetooth scanner runs on the main screen. */
	public static final String BLUETOOTH_DEVICE_ENABLED = "BLUETOOTH_DEVICE_ENABLED";

	private static InventoryPreferences instance;

	private InventoryPreferences() throws PreferenceException {
		super(FILTER_NAME, VERSION_FIELD, VERSION);
		addField(BLUETOOTH_DEVICE_ENABLED, DataType.DT_BOOLEAN);
	}

	public static synchronized InventoryPreferences getInstance() throws PreferenceException {
		if (instance == null) {
			instance = new InventoryPreferences();
		}
		return instance;
	}
}
