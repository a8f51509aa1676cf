package com.milerio.stdio.exception;

/**********************************************************************************
 * <HR>
 * This class implements a device-related exception describing an invalid format of settings.
 * <P>
 * The exception class implements 3 different constructors for convenience reasons.
 * 
 */

public class InvalidSettingsFormatException extends Exception{
	public static final long serialVersionUID = 1L;

	public enum Error {
		  UNKNOWN_DEVICE_VERSION
		, UNKNOWN_DATASOURCE_VERSION
		, UNKNOWN_DATASOURCE_TYPE
		, UNKNOWN_REQUEST_METHOD
		, UNKNOWN_RESPONSE_FORMAT
		, UNKNOWN_DATA_ENCODING
		, INVALID_STRING_FORMAT
		, WRONG_OR_MISSING_DEVICE_COUNT;

		public String toString() {
			switch ( this ) {
				case UNKNOWN_DEVICE_VERSION:
					return "Unknown device version.";
				case UNKNOWN_DATASOURCE_VERSION:
					return "Unknown data source version.";
				case UNKNOWN_DATASOURCE_TYPE:
					return "Unknown data source type.";
				case UNKNOWN_REQUEST_METHOD:
					return "Unknown request method.";
				case UNKNOWN_RESPONSE_FORMAT:
					return "Unknown response format.";
				case UNKNOWN_DATA_ENCODING:
					return "Unknown data encoding.";
				case INVALID_STRING_FORMAT:
					return "Invalid string format.";
				case WRONG_OR_MISSING_DEVICE_COUNT:
					return "Wrong or missing device count.";
			}

			return "Unknown error";
		}
	}
	
	private Error error;

	/**
	 * Returns null for exceptions built from a plain message.
	 */
	public Error getError() {
		return this.error;
	}
	
	
	/********************************************************************************
	 * this constructor is useful if for a given error value there exists
	 * a physical string representation stored in the SdtIO library.
	 * 
	 * @param error								an error value from the enumerated error type.
	 */
	public InvalidSettingsFormatException(Error error){
		// The message is the error's description, e.g. "Unknown request method." for
		// UNKNOWN_REQUEST_METHOD.
		super( error.toString() );
		this.error = error;
	}
	
	/********************************************************************************
	 * this constructor is useful if for a given error value there exists
	 * a physical string representation stored in the SdtIO library and if
	 * the exception has a cause.
	 * 
	 * @param error								an error value from the enumerated error type.
	 * @param cause								the exception that is the cause of this exception.
	 */
	public InvalidSettingsFormatException(Error error, Throwable cause){
		// Same message as without a cause; the cause is kept for the chain.
		super( error.toString(), cause );
		this.error = error;
	}
	
	/********************************************************************************
	 * this constructor is useful if the error is not defined in the standard error values.
	 * 
	 * @param message							a user definable error message
	 */
	public InvalidSettingsFormatException(String message){
		// error stays null here, so callers that switch on getError must handle null.
		super( message );
	}
}
