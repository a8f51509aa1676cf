package com.milerio.bluetooth.android.sdk1x;

import b.a.a.a.f;

import com.milerio.bluetooth.BluetoothSocket;
import com.milerio.bluetooth.TBluetoothException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Socket of a remote device for platform V.1.x, over the third-party Bluetooth
 * library
 * 
 */
public class LegacyBluetoothSocket implements BluetoothSocket {

	private f device;

	/**
	 * Create the socket of a remote device
	 * 
	 * @param device
	 *            The remote device of the third-party library
	 */
	public LegacyBluetoothSocket(f device) {
		this.device = device;
	}

	@Override
	public void connect() throws TBluetoothException {
		try {
			device.connect();
		}
		catch(IOException ex) {
			throw new TBluetoothException("Failed to connect " + device.getAddress(), ex);
		}
	}

	@Override
	public boolean isPaired() {
		return device.isPaired();
	}

	@Override
	public InputStream getInputStream() throws TBluetoothException {
		try {
			return device.getInputStream();
		}
		catch(IOException ex) {
			throw new TBluetoothException("No input stream", ex);
		}
	}

	@Override
	public OutputStream getOutputStream() throws TBluetoothException {
		try {
			return device.getOutputStream();
		}
		catch(IOException ex) {
			throw new TBluetoothException("No output stream", ex);
		}
	}

	@Override
	public void close() throws TBluetoothException {
		try {
			device.close();
		}
		catch(IOException ex) {
			throw new TBluetoothException("Failed to close " + device.getAddress(), ex);
		}
	}

}
