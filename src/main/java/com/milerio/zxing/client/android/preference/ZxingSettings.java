package com.milerio.zxing.client.android.preference;

import android.content.Context;

import com.milerio.android.preference.PreferenceException;
import com.milerio.android.preference.PreferenceFilterBase;

/**
 * Preference filter of the camera barcode scanner's settings.
 */
public class ZxingSettings extends PreferenceFilterBase {

	public static final String FILTER_NAME = "ZXING";
	public static final String VERSION_FIELD = "ZXING_VERSION";
	public static final int VERSION = 1;

	/** The camera barcode scanner chosen by the user. */
	public static final String SCANNER = "ZXING_SCANNER";
	/** Whether the camera's light is on while scanning. */
	public static final String FRONT_LIGHT = "ZXING_FRONT_LIGHT";

	private ZxingSettings(boolean frontLight) throws PreferenceException {
		super(FILTER_NAME, VERSION_FIELD, VERSION);
		addField(SCANNER, DataType.DT_STRING);
		addField(FRONT_LIGHT, DataType.DT_BOOLEAN, String.valueOf(frontLight));
	}

	/**
	 * @param context The application's context
	 * @param frontLight The default of the light setting
	 */
	public static ZxingSettings create(Context context, boolean frontLight) throws PreferenceException {
		return new ZxingSettings(frontLight);
	}
}
