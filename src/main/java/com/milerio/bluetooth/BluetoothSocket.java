package com.milerio.bluetooth;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Connection to a remote Bluetooth device
 * 
 */
public interface BluetoothSocket {

	/**
	 * Connect to the remote device
	 * 
	 * @throws TBluetoothException
	 *             If the connection fails
	 */
	public void connect() throws TBluetoothException;

	/**
	 * Check if the remote device is paired with the local adapter
	 * 
	 * @return <code>true</code> if the device is paired
	 */
	public boolean isPaired();

	/**
	 * Get the stream of the data sent by the remote device
	 * 
	 * @return The input stream of the connection
	 * @throws TBluetoothException
	 *             If the socket is not connected
	 */
	public InputStream getInputStream() throws TBluetoothException;

	/**
	 * Get the stream of the data sent to the remote device
	 * 
	 * @return The output stream of the connection
	 * @throws TBluetoothException
	 *             If the socket is not connected
	 */
	public OutputStream getOutputStream() throws TBluetoothException;

	/**
	 * Close the connection
	 * 
	 * @throws TBluetoothException
	 *             If the connection cannot be closed
	 */
	public void close() throws TBluetoothException;

}
