package com.milerio.bluetooth.android;

import android.content.Context;
import android.os.Build;

import com.milerio.bluetooth.BluetoothAdapter;
import com.milerio.bluetooth.TBluetoothException;
import com.milerio.bluetooth.BluetoothProvider;
import com.milerio.bluetooth.android.sdk1x.GerdavaxBluetoothAdapter;
import com.milerio.bluetooth.android.sdk2x.OfficialBluetoothAdapter;
import com.milerio.bluetooth.android.sdk2x.OfficialBluetoothAdapterV10;

/**
 * Bluetooth Provider for Android devices
 * 
 */
public class AndroidBluetoothProvider implements BluetoothProvider {

	private static AndroidBluetoothProvider instance;
	private Context context = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.milerio.bluetooth.BluetoothProvider#getAdapter()
	 */
	@Override
	public BluetoothAdapter getAdapter() throws TBluetoothException {
		// Creates a new adapter on each call; nothing is cached.
		return createAdapter();
	}

	/**
	 * private constructor for singleton implementation
	 */
	private AndroidBluetoothProvider() {

	}

	/**
	 * Get current instance of the bluetooth provider. This is a singleton
	 * implementation. The given context replaces the previously stored one.
	 * 
	 * @param context
	 *            Android activity context
	 * @return Instance of the <code>AndroidBluetoothProvider</code>
	 */
	public static AndroidBluetoothProvider getInstance(Context context) {
		if(instance == null) {
			instance = new AndroidBluetoothProvider();
		}
		// Every call replaces the stored context, so adapters created afterwards use the most
		// recent one.
		instance.context = context;

		return instance;
	}

	/**
	 * Create a new Android Bluetooth adapter
	 * 
	 * @return The Bluetooth adapter
	 * @throws TBluetoothException
	 *             On the emulator or if the adapter cannot be created
	 */
	public AndroidBluetoothAdapter createAdapter() throws TBluetoothException {
		AndroidBluetoothAdapter bta = null;

		int sdkVersion = 0;

		/* Check if the device is a Android Emulator */
		if(Build.MODEL.equals("sdk")) {
			throw new TBluetoothException("Bluetooth disabled on SDK");
		}

		/* Check what android SDK we run on to invoke the correct implementation */
		try {
			// Read by reflection; if the field cannot be read, API level 3 is assumed, which
			// selects the 1.x adapter.
			sdkVersion = Build.VERSION.class.getDeclaredField("SDK_INT").getInt(
					null);
		}
		catch(Throwable ignored) {
			// fall back to API level 3
			sdkVersion = Build.VERSION_CODES.CUPCAKE;
		}

		try {

			// Below 5 uses the 1.x adapter, 5 to 9 the official adapter, 10 and above the V10
			// adapter; for example level 8 gives OfficialBluetoothAdapter.
			if(sdkVersion < Build.VERSION_CODES.ECLAIR) {
				// Bluetooth implementation for Android 1.x
				bta = new GerdavaxBluetoothAdapter(context);
			}
			else if(sdkVersion < Build.VERSION_CODES.GINGERBREAD_MR1) {
				// Official Android Bluetooth implementation
				bta = new OfficialBluetoothAdapter(context);
			}
			else {
				// Bluetooth implementation for V.10 or newer
				bta = new OfficialBluetoothAdapterV10(context);
			}

		}
		catch(Throwable t) {
			throw new TBluetoothException("Unexcepted error for SDK " + Build.VERSION.SDK_INT,
					t);
		}

		return bta;
	}

}
