package com.milerio.stdio.android.service;

import com.milerio.stdio.android.DataPacket;
import com.milerio.stdio.device.DeviceDescriptor;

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
         */
        public void onHandleClosed(int handle);

        /**
         * @param handle device handle
         * @param code   property code
         * @param value  property value
         */
        public void onValue(int handle, int code, int value);

        /**
         * @param handle device handle
         * @param status status value
         */
        public void onStatusChanged(int handle, int status);

        /**
         * @param handle device handle
         * @param data   received data
         */
        public void onDataReceived(int handle, DataPacket data);

        /**
         * @param handle     device handle
         * @param descriptor new device
         */
        public void onDeviceChanged(int handle, DeviceDescriptor descriptor);

        /**
         * @param handle device handle
         * @param data   received text
         */
        public void onTextReceived(int handle, String data);

        /**
         * @param handle device handle
         * @param text   error text
         */
        public void onErrorText(int handle, String text);

        /**
         * @param handle device handle
         * @param data   sent data
         */
        public void onDataSent(int handle, DataPacket data);

        /**
         * @param handle device handle
         * @param code   property code
         */
        public void onPropertyChanged(int handle, int code);

        /**
         * @param handle device handle
         * @param data   echoed data
         */
        public void onDataEcho(int handle, DataPacket data);
    }
}
