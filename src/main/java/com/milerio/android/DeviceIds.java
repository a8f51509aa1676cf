package com.milerio.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.milerio.android.util.Decryptor;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;

import java.lang.reflect.Method;
import java.security.GeneralSecurityException;

/**
 * Identifiers of the device
 * <ul>
 * <li>HIMEI://KEY - derived from the IMEI number if present</li>
 * <li>IMEI://CLEARTEXT - IMEI number</li>
 * <li>SERIAL://CLEARTEXT - serial number of the device or RIL serial</li>
 * <li>AID://ANDROIDID - Android ID</li>
 * </ul>
 */

public class DeviceIds {
	public static enum IdType { UNKNOWN, HIMEI, IMEI, SERIAL }

	protected static Logger2 logger = LoggerFactory.getLogger("Device");

	protected Context context;

	private String serialNumber; // cached cleartext serial
	private String imei; // cached IMEI number
	private String himei; // cached HIMEI derived from the IMEI number
	private String rilSerial; // RIL cleartext serial
	private String androidId; // Android ID
	private final int screenSize;
	private final int deviceType;

	protected DeviceIds(Context context, int deviceType) {
		this.deviceType = deviceType;
		this.context = context;
		this.androidId = null;
		this.serialNumber = null; // cached cleartext serial
		this.rilSerial = null;
		this.imei = null; // cached cleartext IMEI number
		this.himei = null; // cached HIMEI
		this.screenSize = computeScreenSize();
	}

	public static IdType parseType(String idString) {
		if (!TextUtils.isEmpty(idString)) { // with at least 1 character
			if (idString.startsWith("HIMEI://")) {
				return IdType.HIMEI;

			} else if (idString.startsWith("IMEI://")) {
				return IdType.IMEI;

			} else if (idString.startsWith("SERIAL://")) {
				return IdType.SERIAL;
			}
		}
		return IdType.UNKNOWN;
	}

	/**
	 * 
	 * @return the Android ID, or "Android Emulator" if it is empty
	 */
	private String readAndroidId() {
		String result = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// Settings may give null or empty here. The fixed text keeps the result non-empty, so
		// getAid reads only once.
		if (TextUtils.isEmpty(result)) {
			result = "Android Emulator";
		}
		logger.debug("++ ANDROID_ID = '%s'", result);
		return result;
	}

	public String getAid(boolean withPrefix) {
		if (TextUtils.isEmpty(androidId)) {
			androidId = readAndroidId();
		}
		if (withPrefix && !TextUtils.isEmpty(androidId)) {
			return "AID://" + androidId;
		} else {
			return androidId;
		}
	}

	/**
	 * SystemProperties is a hidden class and is reached by reflection. Any failure, including a
	 * missing class, yields null.
	 */
	protected String readRilSerial(boolean apiSixteen) {
		String serial = null;
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			serial = (String) (get.invoke(c, "ril.serialnumber", ""));
			// With apiSixteen true only ril.serialnumber is read. Otherwise an empty value falls
			// back to sys.serialnumber, whose "" default may still be returned.
			if (!apiSixteen) {
				if (TextUtils.isEmpty(serial)) { // try an alternative
					String tmp = (String) (get.invoke(c, "sys.serialnumber",
							""));
					serial = tmp;
				}
			}
		} catch (final Exception e) {
			// NOP
		}
		return serial;
	}

	public String getRilSerial(boolean withPrefix) {
		if (TextUtils.isEmpty(rilSerial)) {
			rilSerial = readRilSerial(false);
		}
		if (withPrefix && !TextUtils.isEmpty(rilSerial)) {
			return "SERIAL://" + rilSerial;
		} else {
			return rilSerial;
		}
	}

	protected String readSerial() {
		String serial = null;
		// Before Android 8, the RIL serial is tried first and Build.SERIAL is the fallback. From
		// Android 8, Build.getSerial is used; when it throws SecurityException, the result stays
		// null.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			serial = readRilSerial(true);
			if (TextUtils.isEmpty(serial)) {
				serial = Build.SERIAL;
			}
		} else {
			try {
				serial = Build.getSerial();
				// Build.UNKNOWN counts as no serial, so getSerial tries again on its next call.
				if (TextUtils.equals(serial, Build.UNKNOWN)) {
					Log.e("Device Factory",
						"Serial number is : " + serial);
					serial = null;
				}
			} catch (SecurityException ex) {
				Log.e("Device Factory",
						"Cannot read serial number: "
								+ ex.getLocalizedMessage(), ex);
			}
		}
		logger.debug("++ SERIAL = '%s'", serial);
		return serial;
	}

	/**
	 *
	 * @param withPrefix
	 * @return android serial number or <code>null</code>
	 */
	public String getSerial(boolean withPrefix) {
		if (TextUtils.isEmpty(serialNumber)) {
			serialNumber = readSerial();
		}
		if (withPrefix && !TextUtils.isEmpty(serialNumber)) {
			return "SERIAL://" + serialNumber;
		} else {
			return serialNumber;
		}
	}

	protected String readImei() {
		String id = null;
		// Without READ_PHONE_STATE no read is attempted and null is returned.
		if (checkPermission(Manifest.permission.READ_PHONE_STATE)) {
			boolean abort = false;
			// At most ten attempts. The loop stops at the first non-empty id or once a
			// SecurityException sets abort. A null TelephonyManager uses up one attempt.
			for (int i = 0; i < 10 && !abort; i++) {
				final TelephonyManager telMgr = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (telMgr != null) {
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							id = telMgr.getImei();
						} else {
							id = telMgr.getDeviceId();
						}
					} catch (SecurityException ex) {
						Log.e("Device Factory",
								"Cannot read IMEI number: "
										+ ex.getLocalizedMessage(), ex);
						abort = true;
						id = null;
					}
				}
				if (!TextUtils.isEmpty(id)) {
					break;
				}
			}
		}
		logger.debug("++ IMEI = '%s'", id);
		return id;
	}

	/**
	 * @param withPrefix If true adds the IMEI-prefix for transfer
	 * @return The Imei-String or null if not available
	 */
	public String getImei(boolean withPrefix) {
		if (TextUtils.isEmpty(imei)) {
			imei = readImei();
		}
		if (withPrefix && !TextUtils.isEmpty(imei)) {
			return "IMEI://" + imei;
		} else {
			return imei;
		}
	}

	/**
	 * Goes through getImei, so it also fills the IMEI cache. With no IMEI, or when convert throws
	 * GeneralSecurityException, the result is null.
	 */
	protected String readHimei() {
		String id = getImei(false);
		String result = null;
		if (!TextUtils.isEmpty(id)) {
			try {
				result = Decryptor.getInstance().convert(id).trim();
			} catch (GeneralSecurityException ex) {
				result = null;
			}
			logger.debug("++ HIMEI = '%s'", result);
		}
		return result;
	}

	public String getHimei(boolean withPrefix) {
		if (TextUtils.isEmpty(himei)) {
			himei = readHimei();
		}
		if (withPrefix && !TextUtils.isEmpty(himei)) {
			return "HIMEI://" + himei;
		} else {
			return himei;
		}
	}

	public String getIdentifier(boolean preferCleartext) {
		String id = getHimei(preferCleartext);
		if (TextUtils.isEmpty(id)) {
			id = getSerial(preferCleartext);
		}
		if (Build.VERSION.SDK_INT > 28) {
			if (TextUtils.isEmpty(id)) {
				id = getAid(preferCleartext);
			}
		}
		return id;
	}

	/**
	 * Returns the screen size (small/normal/large/xlarge) constant defined in
	 * Configuration or <code>0</code> when the size is undefined or
	 * unrecognized
	 * 
	 * @return size constant or 0
	 */
	public int getScreenSize() {
		return screenSize;
	}

	/**
	 * Tests run from largest to smallest because the size values share bits. Take SMALL (1)
	 * against LARGE (3): 3&1==1 would match too. With the order XLARGE (4), LARGE (3), NORMAL (2),
	 * SMALL (1), the first match is exact. For example, NORMAL (2) fails 2&4==0 and 2&3==2, then
	 * matches 2&2. An undefined size (0) matches nothing and yields 0.
	 */
	private int computeScreenSize() {
		int screenSize = context.getResources().getConfiguration().screenLayout;
		int[] constants = new int[] {
				Configuration.SCREENLAYOUT_SIZE_XLARGE,
				Configuration.SCREENLAYOUT_SIZE_LARGE,
				Configuration.SCREENLAYOUT_SIZE_NORMAL,
				Configuration.SCREENLAYOUT_SIZE_SMALL
		};  
		for (int c : constants) {
			if ((screenSize & c) == c) {
				return c;
			}
		}
		return 0;
	}

	public boolean checkPermission(String name) {
		return hasPermission(context, name);
	}

	public static boolean hasPermission(final Context context, final String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
