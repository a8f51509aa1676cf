package com.milerio.stdio.exception;

/**
 * Thrown when try to start a device, but the device is not configured
 */
public class DeviceNotConfiguredException extends ApiCallException {
	public static final long serialVersionUID = 1L;

	/**
	 * CTOR
	 *
	 */
	public DeviceNotConfiguredException( ) {
		// Carries DEVICE_NOT_CONFIGURED; its message is "Device not configured."
		super( ApiCallException.Error.DEVICE_NOT_CONFIGURED );
	}
}
