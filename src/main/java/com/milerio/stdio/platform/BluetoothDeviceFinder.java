package com.milerio.stdio.platform;

import com.milerio.bluetooth.BluetoothSocket;
import com.milerio.bluetooth.TBluetoothException;
import com.milerio.stdio.adapter.AdapterState;

/**
 * Finds the Bluetooth devices of the platform
 */
public interface BluetoothDeviceFinder {

    /**
     * Gets the state of the platform's Bluetooth adapter
     *
     * @return  NOT_AVAILABLE without an adapter, DISABLED when it is off, READY otherwise
     */
    AdapterState getStatus();

    /**
     * Finds the socket of a remote device
     *
     * @param address   Bluetooth address of the device
     * @param uuid      UUID of the service to connect to
     * @return          the socket, not yet connected; null when no device has this address
     * @throws TBluetoothException  if the adapter cannot be used
     */
    BluetoothSocket findSocket(String address, String uuid) throws TBluetoothException;
}
