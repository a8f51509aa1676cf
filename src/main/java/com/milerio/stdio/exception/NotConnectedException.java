package com.milerio.stdio.exception;

/**
 * {@link NotConnectedException} indicates that the datasource is not connected.
 */
public class NotConnectedException extends DatasourceException {

	private static final long	serialVersionUID	= 1L;

	/**
	 * Creates a new {@link NotConnectedException} instance.
	 */
	public NotConnectedException() {
		// The code is always NOT_CONNECTED; there is no cause here.
		super(DatasourceException.Error.NOT_CONNECTED);
	}

	/**
	 * Creates a new {@link NotConnectedException} instance.
	 * 
	 * @param ex the exception chain
	 */
	public NotConnectedException(final Throwable ex) {
		// Same NOT_CONNECTED code, but keeps the underlying failure as the cause.
		super(DatasourceException.Error.NOT_CONNECTED, ex);
	}
}
