package com.milerio.stdio.android.service;

/**
 * The device service as its users see it.
 */
public interface DeviceService {

    /**
     * Receives the binding events of {@link DeviceServiceConnection} and the events of the devices.
     */
    public static interface IServiceListener extends StdIOClientApi.DataListener {

        /** The service is bound; device calls may be made from here on. */
        public void onServiceConnected();

        /** The service went away. */
        public void onServiceDisconnected();
    }
}
