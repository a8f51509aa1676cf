package com.milerio.stdio.exception;

/**
 * Thrown when try to stop/pause a device which is not started
 */
public class DeviceNotStartedException extends ApiCallException {
	public static final long serialVersionUID = 1L;

	/**
	 * CTOR
	 *
	 */
	public DeviceNotStartedException( ) {
		// Carries DEVICE_NOT_STARTED; its message is "Device not started."
		super( ApiCallException.Error.DEVICE_NOT_STARTED );
	}
}
