/*
 * Checked conversion error that keeps the value which failed to convert.
 */
package com.milerio.commons.util;

public class ConverterException extends Exception {
	private static final long serialVersionUID = 1L;
	private Object value;
	
	public ConverterException(String message, Object value) {
		super(message);
		this.value = value;
	}

	public ConverterException(String message, Object value, Throwable cause) {
		super(message, cause);
		this.value = value;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Throwable#getMessage()
	 */
	@Override
	public String getMessage() {
		// "Cannot convert" with Integer 5 gives "Cannot convert 5 [java.lang.Integer]", and with a
		// null value it gives "Cannot convert null".
		if (value == null) {
			return super.getMessage() + " null";
		}
		return super.getMessage() + " " + value + " [" + value.getClass().getName() + "]";
	}

	public Object getValue() {
		return value;
	}
}
