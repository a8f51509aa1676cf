package com.milerio.bluetooth;

/**
 * Provider of the platform's Bluetooth adapter
 * 
 */
public interface BluetoothProvider {

	/**
	 * Get the Bluetooth adapter
	 * 
	 * @return The Bluetooth adapter
	 * @throws TBluetoothException
	 *             If the platform has no usable adapter
	 */
	public BluetoothAdapter getAdapter() throws TBluetoothException;

}
