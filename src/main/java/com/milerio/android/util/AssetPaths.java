package com.milerio.android.util;

/**
 * Locations of the files packed in the app's assets.
 */
public final class AssetPaths {

	private AssetPaths() {
	}

	/**
	 * @return the URL of the assets folder, to which the path of a file in it is appended
	 */
	public static String getBasePath() {
		return "file:///android_asset/";
	}
}
