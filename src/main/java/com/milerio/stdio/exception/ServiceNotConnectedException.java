package com.milerio.stdio.exception;

/**
 * {@link ServiceNotConnectedException} indicates that the StdIO service is not connected yet.
 */
public class ServiceNotConnectedException extends ApiCallException {

	public static final long	serialVersionUID	= 1L;

	/**
	 * Creates a new {@link ServiceNotConnectedException} instance.
	 */
	public ServiceNotConnectedException() {
		// Every instance is tagged SERVICE_NOT_CONNECTED; callers cannot supply a message or
		// cause.
		super(ApiCallException.Error.SERVICE_NOT_CONNECTED);
	}
}
