package com.milerio.stdio.exception;

/**
 * Thrown when try to start/resume a device which is not stopped
 */
public class DeviceNotStoppedException extends ApiCallException {
	public static final long serialVersionUID = 1L;

	/**
	 * CTOR
	 *
	 */
	public DeviceNotStoppedException( ) {
		// Carries DEVICE_NOT_STOPPED; its message is "Device not stopped."
		super( ApiCallException.Error.DEVICE_NOT_STOPPED );
	}
}
