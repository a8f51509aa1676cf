/*
 * Checked exception for XML file errors, built from a message and, optionally, the underlying
 * cause.
 */
package com.milerio.commons.xml;

public class XMLFileException extends Exception {
	private static final long serialVersionUID = 1L;

	public XMLFileException(final String errorMessage, final Throwable throwRootCause) {
		super(errorMessage, throwRootCause);
	}

	public XMLFileException(final String errorMessage) {
		super(errorMessage);
	}
}
