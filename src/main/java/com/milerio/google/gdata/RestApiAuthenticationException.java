/*
 * Authentication error that callers can catch as the GData library's AuthenticationException,
 * built from a message alone.
 */
package com.milerio.google.gdata;

import com.google.gdata.util.AuthenticationException;

/** Authentication service specific exception. */
public class RestApiAuthenticationException extends AuthenticationException {
	private static final long serialVersionUID = 1L;

	public RestApiAuthenticationException(final String errorMessage) {
		super(errorMessage);
	}
}
