package com.milerio.stdio.exception;

/**
 * Thrown when key not found
 */
public class KeyNotFoundException extends Exception {
	public static final long serialVersionUID = 1L;

	/**
	 * CTOR
	 *
	 * @param key 	Key that was not found
	 */
	public KeyNotFoundException( String key ) {
		// A null key appears as "null" in the message.
		super( String.format( "Key %s not found.", key ) );
	}
}
