package com.milerio.stdio.exception;

/**
 * {@link NoClientConnectedException} indicates that no client is connected.
 */
public class NoClientConnectedException extends DatasourceException {

	private static final long	serialVersionUID	= 1L;

	/**
	 * Creates a new {@link NoClientConnectedException} object.
	 */
	public NoClientConnectedException() {
		// Every instance carries the NO_CLIENT_CONNECTED code, with no message or cause.
		super(DatasourceException.Error.NO_CLIENT_CONNECTED);
	}
}
