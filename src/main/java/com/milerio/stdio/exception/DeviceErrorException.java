package com.milerio.stdio.exception;

/**
 * Thrown when a StdIO device has an error
 */
public class DeviceErrorException extends StdIOErrNoException {
	public static final long serialVersionUID = 1L;

	/**
	 * The facility tells which enum the code is an ordinal of: none for this class's Error, API
	 * for ApiCallException.Error, adapter for AdapterState, datasource for
	 * DatasourceException.Error.
	 */
	public static final int FACILITY_NONE        = 0x0000;
	public static final int FACILITY_API         = 0x0100;
	public static final int FACILITY_ADAPTER     = 0x0200;
	public static final int FACILITY_DATASOURCE  = 0x0300;

	/**
	 * At which occasion the datasource error has occurred
	 */
	public enum ThrownIn {
		  DS_OPEN			// datasource open
		, DS_CLOSE			// datasource close
		, DS_READ			// datasource read call
		, DS_WRITE			// datasource write call or internal call after connect or read error
		, DS_KILL_CLIENT	// datasource is reconnected, after closing the current client
		, DS_INTERNAL;		// internal call

		public String toString() {
			switch ( this ) {
				case DS_OPEN:
					return "Open";
				case DS_CLOSE:
					return "Close";
				case DS_READ:
					return "Read";
				case DS_WRITE:
					return "Write";
				case DS_KILL_CLIENT:
					return "Kill client";
				case DS_INTERNAL:
					return "Internal call";
			}
			return "Unknown";
		}
	}

	/**
	 * Enumerates device errors
	 */
	public enum Error {
		  OK								// success 
		, MAX_CONNECTION_ATTEMPTS			// connect attempts
		, API_ERROR							// API method execution error [cause = ApiCallException]
		, ADAPTER_ERROR						// adapter error [cause = AdapterNotReadyException]
		, DATASOURCE_ERROR;					// datasource error [cause = DatasourceException]

		public String toString() {
			switch ( this ) {
				case OK:
					return "Success";
				case MAX_CONNECTION_ATTEMPTS:
					return "Max connection attempts";
				case API_ERROR:
					return "API method execution error";
				case ADAPTER_ERROR:
					return "Adapter error";
				case DATASOURCE_ERROR:
					return "Datasource error";
			}
			return "Unknown error";
		}
	}

	/** Error */
	private Error error;
	/** Thrown in */
	private ThrownIn thrownIn;

	/**
	 * Gets error
	 *
	 * @return 	Error
	 */
	public Error getError( ) {
		return error;
	}

	/**
	 * Gets where the exception was thrown
	 *
	 * @return 	Where the exception was thrown
	 */
	public ThrownIn getThrownIn( ) {
		return thrownIn;
	}

	/**
	 * CTOR
	 *
	 * @param error 	Error
	 */
	public DeviceErrorException( Error error ) {
		// The code is this Error's ordinal, e.g. MAX_CONNECTION_ATTEMPTS gives FACILITY_NONE with
		// code 1.
		super( FACILITY_NONE, error.ordinal( ), error.toString( ), null );
		this.error = error;
		this.thrownIn = null;
	}

	/**
	 * CTOR
	 *
	 * @param cause 	Exception which was the cause
	 */
	public DeviceErrorException( ApiCallException cause ) {
		// The ApiCallException itself is not chained; only its error ordinal, message and cause
		// are kept. INVALID_HANDLE gives 0x0100 with code 2.
		super( FACILITY_API, cause.getError( ).ordinal( ), cause.getMessage( ), cause.getCause( ) );
		this.error = Error.API_ERROR;
		this.thrownIn = null;
	}

	/**
	 * CTOR
	 *
	 * @param cause 	Exception which was the cause
	 */
	public DeviceErrorException( AdapterNotReadyException cause ) {
		// The adapter state ordinal is the code, e.g. DISABLED gives 0x0200 with code 2.
		super( FACILITY_ADAPTER, cause.getAdapterState( ).ordinal( ), cause.getAdapterState( ).toString( ), cause.getCause( ) );
		this.error = Error.ADAPTER_ERROR;
		this.thrownIn = null;
	}

	/**
	 * CTOR
	 *
	 * @param cause 	Exception which was the cause
	 * @param thrownIn	Where the exception was thrown
	 */
	public DeviceErrorException( DatasourceException cause, ThrownIn thrownIn ) {
		// TIMEOUT gives 0x0300 with code 1. Only this constructor sets thrownIn; the others leave
		// it null.
		super( FACILITY_DATASOURCE, cause.getError( ).ordinal( ), cause.getMessage( ), cause.getCause( ) );
		this.error = Error.DATASOURCE_ERROR;
		this.thrownIn = thrownIn;
	}
}
