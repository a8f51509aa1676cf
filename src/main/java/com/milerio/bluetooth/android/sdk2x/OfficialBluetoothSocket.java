package com.milerio.bluetooth.android.sdk2x;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.milerio.bluetooth.BluetoothSocket;
import com.milerio.bluetooth.TBluetoothException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Socket of a remote device for Android SDK version >= 2.x; connects to the
 * Serial Port Profile
 * 
 */
public class OfficialBluetoothSocket implements BluetoothSocket {

	private BluetoothAdapter adapter;

	private BluetoothDevice device;

	private boolean secure;

	private android.bluetooth.BluetoothSocket socket;

	/**
	 * Create the socket of a remote device
	 * 
	 * @param adapter
	 *            The local Android adapter
	 * @param device
	 *            The remote device
	 */
	public OfficialBluetoothSocket(BluetoothAdapter adapter, BluetoothDevice device) {
		this(adapter, device, true);
	}

	/**
	 * Create the socket of a remote device
	 * 
	 * @param adapter
	 *            The local Android adapter
	 * @param device
	 *            The remote device
	 * @param secure
	 *            <code>false</code> for an unauthenticated, unencrypted
	 *            connection (SDK >= 10)
	 */
	public OfficialBluetoothSocket(BluetoothAdapter adapter, BluetoothDevice device,
			boolean secure) {
		this.adapter = adapter;
		this.device = device;
		this.secure = secure;
		socket = null;
	}

	/**
	 * Wrap a connection accepted by a server
	 * 
	 * @param socket
	 *            The connected Android socket
	 */
	OfficialBluetoothSocket(android.bluetooth.BluetoothSocket socket) {
		this(null, socket.getRemoteDevice());
		this.socket = socket;
	}

	@Override
	public void connect() throws TBluetoothException {
		if(socket != null) {
			return;
		}
		try {
			// A running discovery slows the connection down
			adapter.cancelDiscovery();

			socket = secure ? device
					.createRfcommSocketToServiceRecord(OfficialBluetoothAdapter.SERIAL_PORT_UUID)
					: device.createInsecureRfcommSocketToServiceRecord(OfficialBluetoothAdapter.SERIAL_PORT_UUID);
			socket.connect();
		}
		catch(IOException ex) {
			socket = null;
			throw new TBluetoothException("Failed to connect " + device.getAddress(), ex);
		}
	}

	@Override
	public boolean isPaired() {
		return device.getBondState() == BluetoothDevice.BOND_BONDED;
	}

	@Override
	public InputStream getInputStream() throws TBluetoothException {
		try {
			return getSocket().getInputStream();
		}
		catch(IOException ex) {
			throw new TBluetoothException("No input stream", ex);
		}
	}

	@Override
	public OutputStream getOutputStream() throws TBluetoothException {
		try {
			return getSocket().getOutputStream();
		}
		catch(IOException ex) {
			throw new TBluetoothException("No output stream", ex);
		}
	}

	@Override
	public void close() throws TBluetoothException {
		if(socket == null) {
			return;
		}
		try {
			socket.close();
		}
		catch(IOException ex) {
			throw new TBluetoothException("Failed to close " + device.getAddress(), ex);
		}
		finally {
			socket = null;
		}
	}

	private android.bluetooth.BluetoothSocket getSocket() throws TBluetoothException {
		if(socket == null) {
			throw new TBluetoothException("Not connected");
		}
		return socket;
	}

}
