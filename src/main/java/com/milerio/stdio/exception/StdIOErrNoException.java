package com.milerio.stdio.exception;

/**
 * Exception compatible with StdIO APIs (errno based)
 */
public class StdIOErrNoException extends Exception {

	public static final long	serialVersionUID	= 1L;

	/**
	 * Create a compound <code>errno</code> from a <code>facility</code> and <code>ordinal</code> number.
	 * 
	 * @param facility the facility.
	 * @param ordinal the ordinal.
	 * @return the resulting <code>errno</code> (bitwise OR of both values).
	 */
	public static int createErrNo(int facility, int ordinal) {
		// Facility 0x200 with ordinal 0x05 gives 0x205. This only splits back cleanly if the
		// ordinal fits in 0xFF and the facility uses only bits 0xF00, since overlapping bits
		// merge.
		return facility | ordinal;
	}

	/**
	 * Get the facility part of an <code>errno</code>.
	 * 
	 * @param errorNo the error number.
	 * @return the facility part (0x00, 0x100, 0x200, ..., 0xF00)
	 */
	public static int getFacility(int errorNo) {
		// For 0x205 this gives 0x200. Any bits above 0xF00 are dropped.
		return errorNo & 0xF00;
	}

	/**
	 * Get the ordinal part of an <code>errno</code>.
	 * 
	 * @param errorNo the error number.
	 * @return the ordinal part (0x00 - 0xFF)
	 */
	public static int getOrdinal(int errorNo) {
		return errorNo & 0xFF;
	}

	/** The error number at which the error occurred */
	protected int	errNo;

	/**
	 * Construct a StdIOErrNoException
	 * 
	 * @param errNo the error number at which the error occurred
	 * @param message the detail message of the exception. The detail message is saved for later retrieval by the {@link #getMessage()} method.
	 * @param cause the cause of the exception.
	 */
	protected StdIOErrNoException(int errNo, String message, Throwable cause) {
		super(message, cause);
		this.errNo = errNo;
	}

	/**
	 * Construct a StdIOErrNoException
	 * 
	 * @param facility the facility (bitmask 0x100, 0x200, ..., 0xF00)
	 * @param ordinal the ordinal
	 * @param message the detail message of the exception. The detail message is saved for later retrieval by the {@link #getMessage()} method.
	 * @param cause the cause of the exception.
	 */
	protected StdIOErrNoException(int facility, int ordinal, String message, Throwable cause) {
		super(message, cause);
		// Stores the combined value, so getFacility and getOrdinal recover both parts only under
		// the ranges noted at createErrNo.
		this.errNo = createErrNo(facility, ordinal);
	}

	/**
	 * @return The error number (errno) of this exception
	 */
	public int getErrNo() {
		return errNo;
	}
}
