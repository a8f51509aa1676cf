package com.milerio.stdio.android;

import android.content.Context;

import com.milerio.bluetooth.BluetoothSocket;
import com.milerio.bluetooth.TBluetoothException;
import com.milerio.bluetooth.android.AndroidBluetoothAdapter;
import com.milerio.bluetooth.android.AndroidBluetoothProvider;
import com.milerio.stdio.adapter.AdapterState;
import com.milerio.stdio.platform.BluetoothDeviceFinder;

/**
 * Finds the Bluetooth devices through the Android Bluetooth adapter. Its sockets connect to the
 * Serial Port Profile, the service of the default {@link com.milerio.stdio.transport.BluetoothSettings}.
 */
public class AndroidBluetoothDeviceFinder implements BluetoothDeviceFinder {

    private Context context;

    private AndroidBluetoothAdapter adapter;

    public AndroidBluetoothDeviceFinder(Context context) {
        this.context = context;
        adapter = null;
    }

    @Override
    public AdapterState getStatus() {
        try {
            return getAdapter().isEnabled() ? AdapterState.READY : AdapterState.DISABLED;
        } catch (TBluetoothException e) {
            return AdapterState.NOT_AVAILABLE;
        }
    }

    @Override
    public BluetoothSocket findSocket(String address, String uuid) throws TBluetoothException {
        try {
            return getAdapter().createRemoteDevice(address, true);
        } catch (IllegalArgumentException e) {
            // not a valid Bluetooth address: no device can be found
            return null;
        }
    }

    private synchronized AndroidBluetoothAdapter getAdapter() throws TBluetoothException {
        // the adapter is created once it can be; each one registers its receivers
        if (adapter == null) {
            adapter = AndroidBluetoothProvider.getInstance(context).createAdapter();
        }
        return adapter;
    }
}
