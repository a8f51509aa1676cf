/*
 * Holds the permission names and the Bluetooth and GPS flags for a permission activity. They are
 * filled from the starting Intent or from a saved-instance Bundle, and written back with
 * saveState. Both fill paths clear the list first, so nothing from an earlier fill remains.
 */
package com.milerio.android.permission;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

class PermissionState {
	private final List<String> permissions = new ArrayList<String>();
	private boolean bluetooth = false;
	private boolean gps = false;

	void restoreState(Bundle savedInstanceState) {
		clearPermissions();
		// A missing key yields null, which addPermissions skips and leaves the list empty; absent
		// booleans read as false.
		addPermissions(savedInstanceState.getStringArrayList("PERMISSIONS"));

		setBluetooth(savedInstanceState.getBoolean("BLUETOOTH"));
		setGps(savedInstanceState.getBoolean("GPS"));
	}

	void saveState(Bundle outState) {
		// The cast holds because the field is created as an ArrayList.
		outState.putStringArrayList("PERMISSIONS",
				(ArrayList<String>) permissions);
		outState.putBoolean("BLUETOOTH", bluetooth);
		outState.putBoolean("GPS", gps);
	}

	void readIntent(Intent intent) {
		clearPermissions();
		addPermissions(intent.getStringArrayListExtra(PermissionActivity.EXTRA_PERMISSIONS));

		setBluetooth(intent.getBooleanExtra(PermissionActivity.EXTRA_BLUETOOTH, false));
		setGps(intent.getBooleanExtra(PermissionActivity.EXTRA_GPS, false));
	}

	private void clearPermissions() {
		permissions.clear();
	}

	private void addPermissions(List<String> permissionList) {
		if (permissionList != null) {
			permissions.addAll(permissionList);
		}
	}

	/**
	 * Returns the live list, not a copy, so callers see later fills.
	 */
	List<String> getPermissions() {
		return permissions;
	}

	boolean isBluetooth() {
		return bluetooth;
	}

	private void setBluetooth(boolean bluetooth) {
		this.bluetooth = bluetooth;
	}

	boolean isGps() {
		return gps;
	}

	private void setGps(boolean gps) {
		this.gps = gps;
	}
}
