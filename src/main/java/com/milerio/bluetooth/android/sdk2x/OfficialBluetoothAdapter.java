/*
 * Implements the adapter on the platform android.bluetooth API. The constructor takes the default
 * local adapter and fails when the device has none. Servers listen on an RFCOMM socket advertised
 * with the Serial Port Profile UUID, and remote devices are wrapped in OfficialBluetoothSocket.
 * Two broadcast receivers hold the event logic: DiscoveryReceiver turns discovery intents into
 * listener calls, reporting bonded devices first, and StateReceiver reacts to the adapter being
 * switched on or off. Both reach the platform adapter through their adapter field.
 */
package com.milerio.bluetooth.android.sdk2x;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.milerio.bluetooth.BluetoothDiscoveryListener;
import com.milerio.bluetooth.TBluetoothException;
import com.milerio.bluetooth.BluetoothServer;
import com.milerio.bluetooth.BluetoothSocket;
import com.milerio.bluetooth.android.AndroidBluetoothAdapter;

import java.util.Set;
import java.util.UUID;

/**
 * Bluetooth adapter for Android SDK version >= 2.x<br>
 * <br>
 * 
 * 
 */
public class OfficialBluetoothAdapter extends AndroidBluetoothAdapter {

	/**
	 * Discovery Broadcast receiver
	 */
	private final class DiscoveryReceiver extends BroadcastReceiver {

		/**
		 * Owning adapter; its platform adapter is used to list bonded devices and to build each
		 * socket handed to the listener.
		 */
		OfficialBluetoothAdapter adapter;
		private BluetoothDiscoveryListener listener;
		/**
		 * Counts bonded devices plus newly found unbonded ones for the current run; for example, 2
		 * bonded and 3 found give onDiscoveryFinished(5).
		 */
		private int deviceCount;
		private boolean discovering;

		/**
		 * Report all bonded devices
		 * 
		 * @return
		 */
		public boolean reportBondedDevices() {
			// The flag makes the bonded report happen once per run, even if a second started
			// intent arrives, because it is reset only on the finished intent.
			if(discovering == false) {
				discovering = true;
				final Set<BluetoothDevice> pairedDevices = adapter.bluetoothAdapter
						.getBondedDevices();

				// onDiscoveryStarted comes first, then one onDeviceFound per bonded device, all
				// before any found intent is handled.
				listener.onDiscoveryStarted();

				for(BluetoothDevice tmpDevice : pairedDevices) {
					Log.i("TEC-IT Bluetooth", "Device " + tmpDevice.getName()
							+ " bounded");
					listener.onDeviceFound(new OfficialBluetoothSocket(
							adapter.bluetoothAdapter, tmpDevice));
					deviceCount++;
				}
			}
			return discovering;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			BluetoothDevice tmpDevice;

			if(listener != null) {

				if(BluetoothDevice.ACTION_FOUND.equals(action)) {
					tmpDevice = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// Bonded devices were already reported at discovery start, so found intents
					// for them are skipped to avoid reporting the same device twice.
					if(tmpDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
						listener.onDeviceFound(new OfficialBluetoothSocket(
								adapter.bluetoothAdapter, tmpDevice));
						deviceCount++;
					}
				}
				else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
					reportBondedDevices();
				}
				else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED
						.equals(action)) {
					// After the count is reported, the receiver drops its listener, so later
					// intents are ignored until a new listener is set, and the counter and flag
					// start fresh for the next run.
					listener.onDiscoveryFinished(deviceCount);

					listener = null;
					deviceCount = 0;
					discovering = false;
				}
			}
		}

	}

	/**
	 * Bluetooth state listener
	 */
	private final class StateReceiver extends BroadcastReceiver {
		OfficialBluetoothAdapter adapter;
		private com.milerio.bluetooth.BluetoothAdapter.EnableListener listener;

		@Override
		public void onReceive(Context context, Intent intent) {
			if(listener != null) {
				int state = intent.getExtras().getInt(
						BluetoothAdapter.EXTRA_STATE);
			
				// STATE_ON notifies once and clears the listener. STATE_OFF asks the platform to
				// enable again and keeps the listener for the later STATE_ON. Other states are
				// ignored.
				switch(state) {
				case BluetoothAdapter.STATE_ON: {
					listener.onEnabled();
					listener = null;
				}
					break;

				case BluetoothAdapter.STATE_OFF: {
					
					// -- Check for adapter was removed after construct
					if(adapter.bluetoothAdapter != null) {
						adapter.bluetoothAdapter.enable();
					}
				}
					break;
				}
			}
		}
	}

	/**
	 * The UUID for SPP (Serial Port Profile).
	 */
	protected static final UUID SERIAL_PORT_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * The main Android local Bluetooth adapter
	 */
	protected BluetoothAdapter bluetoothAdapter;

	private StateReceiver stateReceiver;

	private DiscoveryReceiver discoveryReceiver;

	/**
	 * Create the new Bluetooth adapter
	 * 
	 * @param context
	 *            Android activity context
	 * @throws TBluetoothException
	 *             In case the adapter is not set (= emulator)
	 */
	public OfficialBluetoothAdapter(Context context) throws TBluetoothException {
		super(context);

		// getDefaultAdapter returns null on hardware without Bluetooth; this is turned into a
		// TBluetoothException, so the other methods can use the adapter without a null check.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(bluetoothAdapter == null) {
			throw new TBluetoothException(
					"Bluetooth is not supported on this hardware platform");
		}

		/* Discovery */
		discoveryReceiver = null;
		stateReceiver = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.milerio.bluetooth.BluetoothAdapter#createServer(java.lang.String)
	 */
	@Override
	public BluetoothServer createServer(String serviceName) throws TBluetoothException {
		try {
			// Registers a service record under serviceName with the SPP UUID; any failure from the
			// platform, such as an IOException, is wrapped in a TBluetoothException below.
			BluetoothServerSocket serverSocket = bluetoothAdapter
					.listenUsingRfcommWithServiceRecord(serviceName,
							SERIAL_PORT_UUID);

			return new OfficialBluetoothServer(serverSocket);
		}
		catch(Exception ex) {
			throw new TBluetoothException("Error while creating bluetooth server", ex);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.milerio.bluetooth.android.AndroidBluetoothAdapter#
	 * createRemoteDevice(java.lang.String, boolean)
	 */
	@Override
	public BluetoothSocket createRemoteDevice(String deviceAddress,
			boolean secure) {
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
			
		return new OfficialBluetoothSocket(bluetoothAdapter, device);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.milerio.bluetooth.BluetoothAdapter#isEnabled()
	 */
	@Override
	public boolean isEnabled() {
		return bluetoothAdapter.isEnabled();
	}


}
