package com.milerio.stdio.exception;

/**
 * Thrown when try to call an API method with error values
 */
public class ApiCallException extends Exception {
	public static final long serialVersionUID = 1L;
	
	/**
	 * Ordinals cross processes in StdIOResultTO and become DeviceErrorException codes, so the
	 * constants must keep their order.
	 */
	public enum Error {
		OK,						// success
		SERVICE_NOT_CONNECTED,	// StdIO service is not connected
		INVALID_HANDLE,			// client invoked an API methods with invalid handle
		DEVICE_NOT_CONFIGURED,	// device not configured
		DEVICE_NOT_STARTED,		// device not started
		DEVICE_NOT_STOPPED,		// device not stopped
		NO_CLIENT_CONNECTED,	// no client connected 
		UNEXPECTED;				// unexpected error

		public String toString() {
			switch ( this ) {
				case OK:
					return "Success.";
				case SERVICE_NOT_CONNECTED:
					return "Service not connected.";
				case INVALID_HANDLE:
					return "Invalid handle.";
				case DEVICE_NOT_CONFIGURED:
					return "Device not configured.";
				case DEVICE_NOT_STARTED:
					return "Device not started.";
				case DEVICE_NOT_STOPPED:
					return "Device not stopped.";
				case NO_CLIENT_CONNECTED:
					return "No client connected.";
				case UNEXPECTED:
					return "Unexpected error.";
			}
			// Reached only for a constant that has no case above.
			return "Unknown error";
		}
	}

	/** Error */
	private Error error;

	/**
	 * Gets error
	 *
	 * @return 	Error
	 */
	public Error getError( ) {
		return error;
	}

	/**
	 * CTOR
	 *
	 * @param error 	Error
	 */
	public ApiCallException( Error error ) {
		// The message is the error's description, e.g. "Invalid handle.".
		super( error.toString( ) );
		this.error = error;
	}

}
