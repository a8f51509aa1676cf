package com.milerio.bluetooth;

/**
 * Listener for Bluetooth Discovery events
 * 
 */
public interface BluetoothDiscoveryListener {
	
	/**
	 * Device discovery started
	 */
	public void onDiscoveryStarted();

	/**
	 * Device discovered.
	 * 
	 * @param device
	 *            Discovered device
	 */
	public void onDeviceFound(BluetoothSocket device);

	/**
	 * Device discovery finished
	 * 
	 * @param deviceCount
	 *            Discovered device count. This count includes the bonded devices
	 *            analyzed by the Bluetooth adapter.
	 */
	public void onDiscoveryFinished(int deviceCount);

}
