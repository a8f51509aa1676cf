package com.milerio.commons.app;

/**
 * What the licence and settings code asks of the application: who the device and the product are.
 */
public interface AppCallbacks {

	/**
	 * @return the identifier of the device, or null when none can be read
	 */
	String getDeviceIdentifier();

	/**
	 * @return the product name as defined in the resources
	 */
	String getProductName();

	/**
	 * @return the product number of the app (its resource integer)
	 */
	int getResourceInteger();

	/**
	 * @return the licence compatibility level of the app
	 */
	int getCompatibilityLevel();
}
