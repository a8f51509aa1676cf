package com.milerio.bluetooth.android.sdk1x;

import android.content.Context;

import b.a.a.a.d_2;
import b.a.a.a.f;

import com.milerio.bluetooth.TBluetoothException;
import com.milerio.bluetooth.BluetoothServer;
import com.milerio.bluetooth.BluetoothSocket;
import com.milerio.bluetooth.android.AndroidBluetoothAdapter;

/**
 * Bluetooth for platform V.1.x<br>
 * 
 * This implementation uses a third-party Bluetooth library for Android 1.x. <b><br>
 * Note:</b> This implementation does <u>NOT support</u> the <i>secure</i> and
 * <i>un-secure</i> connection methods.
 */
public class GerdavaxBluetoothAdapter extends AndroidBluetoothAdapter {

	private d_2 adapter;

	private String connectedName;
	private String connectedAddress;

	/**
	 * Create new bluetooth
	 * 
	 * @param context
	 *            Android activity context
	 */
	public GerdavaxBluetoothAdapter(Context context) {
		super(context);
		adapter = d_2.a(context);
		connectedName = null;
		connectedAddress = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.milerio.bluetooth.BluetoothAdapter#createServer(java.lang.String)
	 */
	@Override
	public BluetoothServer createServer(String serviceName) throws TBluetoothException {
		// Server sockets are never available through this adapter.
		throw new TBluetoothException("Not yet supported");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.milerio.bluetooth.BluetoothAdapter#isEnabled()
	 */
	@Override
	public boolean isEnabled() {
		// Any failure of the underlying call is printed and reported as disabled instead of
		// propagating.
		try {
			return adapter.b();
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.milerio.bluetooth.android.AndroidBluetoothAdapter#
	 * createRemoteDevice(java.lang.String, boolean)
	 */
	@Override
	public BluetoothSocket createRemoteDevice(String deviceAddress, boolean secure)
			throws TBluetoothException {
		// The secure flag is ignored; any failure is wrapped with the requested address in the
		// message.
		try {
			f device = adapter.a(deviceAddress);
			return new LegacyBluetoothSocket(device);
		}
		catch(Exception ex) {
			throw new TBluetoothException("Failed create remote device " + deviceAddress, ex);
		}
	}

}
