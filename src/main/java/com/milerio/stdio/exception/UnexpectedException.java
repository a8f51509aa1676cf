package com.milerio.stdio.exception;

/**
 * {@link UnexpectedException} indicates that an unexpected error occurred during an API call.
 */
public class UnexpectedException extends ApiCallException {

	public static final long	serialVersionUID	= 1L;

	/**
	 * Creates a new {@link UnexpectedException} instance.
	 */
	public UnexpectedException() {
		// Every instance carries the UNEXPECTED code, with no message or cause.
		super(ApiCallException.Error.UNEXPECTED);
	}
}
