package com.milerio.stdio;

/**
 * Initialises the device layer with the services of the platform it runs on.
 */
public final class StdioInit {

    private StdioInit() {
    }

    public static void init(StdIOEnvironment.Services platform) {
        StdIOEnvironment.getInstance().setServices(platform);
    }

}
