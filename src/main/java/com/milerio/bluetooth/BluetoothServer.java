package com.milerio.bluetooth;

/**
 * Server that accepts connections from remote Bluetooth devices
 * 
 */
public interface BluetoothServer {

	/**
	 * Wait for a remote device to connect
	 * 
	 * @return The connected socket
	 * @throws TBluetoothException
	 *             If the server is closed or accepting fails
	 */
	public BluetoothSocket accept() throws TBluetoothException;

	/**
	 * Close the server
	 * 
	 * @throws TBluetoothException
	 *             If the server cannot be closed
	 */
	public void close() throws TBluetoothException;

}
