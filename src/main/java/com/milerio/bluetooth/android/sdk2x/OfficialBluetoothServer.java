/*
 * Adapts a listening platform server socket to the BluetoothServer interface, rethrowing
 * IOExceptions from accept and close as TBluetoothException with the cause kept.
 */
package com.milerio.bluetooth.android.sdk2x;

import android.bluetooth.BluetoothServerSocket;

import com.milerio.bluetooth.BluetoothServer;
import com.milerio.bluetooth.BluetoothSocket;
import com.milerio.bluetooth.TBluetoothException;

import java.io.IOException;

/**
 * Bluetooth server for Android SDK version >= 2.x
 * 
 */
public class OfficialBluetoothServer implements BluetoothServer {

	private BluetoothServerSocket serverSocket;

	/**
	 * Create the server
	 * 
	 * @param serverSocket
	 *            The listening Android server socket
	 */
	public OfficialBluetoothServer(BluetoothServerSocket serverSocket) {
		this.serverSocket = serverSocket;
	}

	@Override
	public BluetoothSocket accept() throws TBluetoothException {
		try {
			// Blocks until a device connects; the wrapped socket is already connected, so its
			// connect returns at once and its streams can be used directly.
			return new OfficialBluetoothSocket(serverSocket.accept());
		}
		catch(IOException ex) {
			throw new TBluetoothException("Error while accepting a connection", ex);
		}
	}

	@Override
	public void close() throws TBluetoothException {
		try {
			serverSocket.close();
		}
		catch(IOException ex) {
			throw new TBluetoothException("Error while closing bluetooth server", ex);
		}
	}

}
