package com.milerio.bluetooth;

/**
 * Local Bluetooth adapter
 * 
 */
public interface BluetoothAdapter {

	/**
	 * Listener for the adapter being enabled
	 */
	public interface EnableListener {

		/**
		 * The adapter is enabled
		 */
		public void onEnabled();
	}

	/**
	 * Create a server that accepts connections to the given service
	 * 
	 * @param serviceName
	 *            Service name
	 * @return The Bluetooth server
	 * @throws TBluetoothException
	 *             If the server cannot be created
	 */
	public BluetoothServer createServer(String serviceName) throws TBluetoothException;

	/**
	 * Check if the adapter is enabled
	 * 
	 * @return <code>true</code> if the adapter is enabled
	 */
	public boolean isEnabled();

}
