package com.milerio.stdio.android.service;

import com.milerio.stdio.android.DeviceError;
import com.milerio.stdio.device.DeviceState;

/**
 * Client side of the device service. ConnectionListener reports the service binding. In
 * StdIOClient, onConnected runs after the state is CONNECTED, so device calls may be made from it.
 * DataListener receives device events, each tagged with the device handle.
 */
public interface StdIOClientApi {

    /**
     * Listener for service connection events.
     */
    public static interface ConnectionListener {

        /** Called when connection is established */
        void onConnected();

        /** Called when connection is lost */
        void onDisconnected();
    }

    /** Device output handler */
    public static interface DataListener {

        // Callback methods

        /**
         * @param handle device handle
         * @param error  the error
         */
        public void onError(int handle, DeviceError error);

        /**
         * @param handle device handle
         * @param state  new device state
         */
        public void onStateChanged(int handle, DeviceState state);

        /**
         * @param handle  device handle
         * @param attempt number of the connection attempt, from 1
         */
        public void onConnectionAttempt(int handle, int attempt);

        /**
         * @param handle device handle
         */
        public void onConnectionEstablished(int handle);

        /**
         * @param handle device handle
         * @param error  why the attempt failed
         */
        public void onConnectionFailed(int handle, DeviceError error);

        /**
         * @param handle device handle
         * @param error  why the connection was lost
         */
        public void onConnectionLost(int handle, DeviceError error);

        /**
         * @param handle  device handle
         * @param address address of the client
         */
        public void onClientConnected(int handle, String address);

        /**
         * @param handle  device handle
         * @param address address of the client
         */
        public void onClientDisconnected(int handle, String address);

        /**
         * @param handle device handle
         * @param size   number of bytes received
         */
        public void onDataReceived(int handle, int size);

        /**
         * @param handle device handle
         * @param size   number of bytes sent
         */
        public void onDataSent(int handle, int size);
    }
}
