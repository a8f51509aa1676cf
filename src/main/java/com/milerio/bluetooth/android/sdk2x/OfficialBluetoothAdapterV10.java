package com.milerio.bluetooth.android.sdk2x;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.milerio.bluetooth.BluetoothSocket;
import com.milerio.bluetooth.TBluetoothException;

/**
 * Bluetooth adapter for Android SDK version >= 10, which adds the un-secure
 * connection method
 * 
 */
public class OfficialBluetoothAdapterV10 extends OfficialBluetoothAdapter {

	/**
	 * Create the new Bluetooth adapter
	 * 
	 * @param context
	 *            Android activity context
	 * @throws TBluetoothException
	 *             In case the adapter is not set (= emulator)
	 */
	public OfficialBluetoothAdapterV10(Context context) throws TBluetoothException {
		super(context);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.milerio.bluetooth.android.AndroidBluetoothAdapter#
	 * createRemoteDevice(java.lang.String, boolean)
	 */
	@Override
	public BluetoothSocket createRemoteDevice(String deviceAddress,
			boolean secure) {
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);

		return new OfficialBluetoothSocket(bluetoothAdapter, device, secure);
	}

}
