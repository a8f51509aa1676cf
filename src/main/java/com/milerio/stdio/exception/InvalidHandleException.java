package com.milerio.stdio.exception;

/**
 * Thrown when client invoked an API method with an invalid handle
 */
public class InvalidHandleException extends ApiCallException {
	public static final long serialVersionUID = 1L;

	/**
	 * CTOR
	 *
	 */
	public InvalidHandleException() {
		// Carries INVALID_HANDLE; its message is "Invalid handle."
		super( ApiCallException.Error.INVALID_HANDLE );
	}

}
