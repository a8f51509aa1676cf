package com.milerio.android;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Creates the {@link DeviceIds} of the application.
 */
public final class DeviceIdsFactory {

	private DeviceIdsFactory() {
	}

	/**
	 * The device type is the phone type, {@link TelephonyManager#PHONE_TYPE_NONE} on a device
	 * without telephony.
	 */
	public static DeviceIds create(TApplication application) {
		TelephonyManager telMgr = (TelephonyManager) application
				.getSystemService(Context.TELEPHONY_SERVICE);
		int deviceType = telMgr != null ? telMgr.getPhoneType() : TelephonyManager.PHONE_TYPE_NONE;
		return new DeviceIds(application, deviceType);
	}
}
