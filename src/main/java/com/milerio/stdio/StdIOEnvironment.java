package com.milerio.stdio;

import com.milerio.stdio.platform.BluetoothDeviceFinder;

/**
 * Holds the platform services the devices use. {@link StdioInit} sets them once at start.
 */
public class StdIOEnvironment {

    /**
     * Services a platform provides to the device layer.
     */
    public static interface Services {

        public BluetoothDeviceFinder getBluetoothDeviceFinder();
    }

    private static final StdIOEnvironment instance = new StdIOEnvironment();

    private volatile Services services;

    public static StdIOEnvironment getInstance() {
        return instance;
    }

    /**
     * Null until {@link StdioInit#init(Services)} ran.
     */
    public Services getServices() {
        return services;
    }

    void setServices(Services services) {
        this.services = services;
    }

}
