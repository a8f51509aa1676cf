package com.milerio.inventory.android;

import android.content.SharedPreferences;

import com.milerio.inventory.android.preference.InventoryPreferences;
import com.milerio.inventory.android.resources.R;

import java.util.UUID;

/**
 * The app's session: tells whether the Bluetooth scanner is switched on in the settings. Each
 * session has its own identifier.
 */
public class BluetoothAvailability {

	private final InventoryApplication application;
	private final SharedPreferences store;
	private final String identifier;

	public BluetoothAvailability(InventoryApplication application, SharedPreferences store) {
		this.application = application;
		this.store = store;
		this.identifier = UUID.randomUUID().toString();
	}

	public String getIdentifier() {
		return identifier;
	}

	/**
	 * The setting is read on each call, so a change in the settings applies at once.
	 */
	public boolean isBluetoothEnabled() {
		return store.getBoolean(InventoryPreferences.BLUETOOTH_DEVICE_ENABLED,
				application.getResources().getBoolean(R.bool.bluetooth_device_enabled_default));
	}
}
