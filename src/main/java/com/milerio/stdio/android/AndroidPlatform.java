/*
 * Bundles the Android implementations of the device layer's platform services. One finder is
 * created per instance and returned on each call.
 */
package com.milerio.stdio.android;

import android.content.Context;

import com.milerio.stdio.StdIOEnvironment;
import com.milerio.stdio.platform.BluetoothDeviceFinder;

/**
 * The Android services of the device layer.
 */
public class AndroidPlatform implements StdIOEnvironment.Services {

    private final BluetoothDeviceFinder bluetoothDeviceFinder;

    public AndroidPlatform(Context context) {
        // The finder only stores the context; its Bluetooth adapter is created on first use.
        this.bluetoothDeviceFinder = new AndroidBluetoothDeviceFinder(context);
    }

    @Override
    public BluetoothDeviceFinder getBluetoothDeviceFinder() {
        return bluetoothDeviceFinder;
    }

}
