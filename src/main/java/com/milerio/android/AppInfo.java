/*
 * Holds a snapshot of application values that load copies once from a TApplication. The snapshot
 * lives in a static field: init replaces it and getInstance returns it.
 */
package com.milerio.android;

import com.milerio.android.license.License;

public class AppInfo {

	private String appName, deviceId, versionName;
	private int versionCode;
	private License licenseManager;
	private boolean demo, preferenceFilterEnabled;

	private static AppInfo current;

	protected AppInfo(TApplication context) {
		load(context);
	}

	protected void load(TApplication context) {
		appName = context.getAppTitle();
		deviceId = context.getDeviceIdentifier();
		versionName = context.getVersionName();
		versionCode = context.getVersionCode();
		licenseManager = context.getLicenseManager();
		demo = context.isDemo();
		preferenceFilterEnabled = context.isPreferenceFilterEnabled();
	}

	public static synchronized AppInfo init(TApplication context) {
		current = new AppInfo(context);
		return current;
	}

	/**
	 * Returns null until init has run, and a snapshot taken earlier if the application's values
	 * have changed since.
	 */
	public static synchronized AppInfo getInstance() {
		return current;
	}

	public String getName() {
		return appName;
	}

	public String getVersionName() {
		return versionName;
	}

	public int getVersionCode() {
		return versionCode;
	}
}
