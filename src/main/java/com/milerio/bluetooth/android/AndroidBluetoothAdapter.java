package com.milerio.bluetooth.android;

import android.content.Context;

import com.milerio.bluetooth.BluetoothAdapter;
import com.milerio.bluetooth.BluetoothSocket;
import com.milerio.bluetooth.TBluetoothException;

/**
 * Base of the Bluetooth adapters for Android
 * 
 */
public abstract class AndroidBluetoothAdapter implements BluetoothAdapter {

	/**
	 * Android context
	 */
	protected Context context;

	/**
	 * Create the adapter
	 * 
	 * @param context
	 *            Android activity context
	 */
	public AndroidBluetoothAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Create the socket of a remote device
	 * 
	 * @param deviceAddress
	 *            Bluetooth address of the remote device
	 * @param secure
	 *            <code>true</code> for an authenticated and encrypted connection
	 * @return The socket of the remote device, not yet connected
	 * @throws TBluetoothException
	 *             If the remote device cannot be created
	 */
	public abstract BluetoothSocket createRemoteDevice(String deviceAddress, boolean secure)
			throws TBluetoothException;

}
