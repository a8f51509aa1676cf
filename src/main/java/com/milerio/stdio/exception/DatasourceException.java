package com.milerio.stdio.exception;

import android.system.OsConstants;

import com.milerio.stdio.util.ErrnoReader;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * Thrown when an error from a datasource has occurred
 */
public class DatasourceException extends Exception {
	public static final long serialVersionUID = 1L;

	/**
	 * Recovers/Handles IO error
	 *
	 * @param e	Exception
	 */
	public static DatasourceException createFromIOException(final IOException e) {
		// Each IO exception type maps to one reason; anything not matched below becomes IO_ERROR.
		if (e instanceof UnknownHostException)
			return new DatasourceException( Error.HOST_UNREACH, e );
		
		if (e instanceof SocketException)
			return fromSocketException((SocketException) e);
		
		// SocketTimeoutException does not extend SocketException, so it needs its own check.
		if (e instanceof SocketTimeoutException)
			return new DatasourceException( Error.TIMEOUT, e );
		
		if (e instanceof SSLException)
			return new DatasourceException( Error.SSL_FAILED, e );
			
		return new DatasourceException( Error.IO_ERROR, e );
	}
	
	/**
	 * Recovers IO error
	 *
	 * @param e	Exception
	 */
	private static DatasourceException fromSocketException(SocketException e) {
		DatasourceException result = null;
		
		// The errno is read from the cause; 0 means none was found.
		int errno = ErrnoReader.readErrno( e.getCause() );
		if (errno == 0) {
			// No errno available => fall back to the message text
			String msg = e.getMessage();
			// Only the text "unreachable" is recognised here; any other message reaches the
			// fallback below.
			if (msg != null && msg.indexOf( "unreachable" ) >= 0)
				result = new DatasourceException( Error.NET_UNREACH, e );
		} else if (errno == OsConstants.ENETUNREACH) {
			result = new DatasourceException( Error.NET_UNREACH, e );
		} else if (errno == OsConstants.ETIMEDOUT) {
			result = new DatasourceException( Error.TIMEOUT, e );
		} else if (errno == OsConstants.ECONNABORTED) {
			result = new DatasourceException( Error.CONN_ABORTED, e );
		} else if (errno == OsConstants.ECONNRESET) {
			// A reset connection is reported like an aborted one.
			result = new DatasourceException( Error.CONN_ABORTED, e );
		} else if (errno == OsConstants.ECONNREFUSED) {
			result = new DatasourceException( Error.CONN_REFUSED, e );
		}

		// For an unmapped errno or message, ConnectException, a SocketException subtype, becomes
		// HOST_UNREACH and anything else FAILED.
		if (result == null) {
			if (e instanceof ConnectException)
				result = new DatasourceException( Error.HOST_UNREACH, e );
			else
				result = new DatasourceException( e );
		}

		return result;
	}

	/**
	 * Enumerates error reason
	 */
	public enum Error {
		  /**
		   * Ordinals become DeviceErrorException codes, so the order must stay.
		   */
		  FAILED				// unspecified error 
		, TIMEOUT 				// timeout
		, NET_UNREACH			// network unreachable
		, HOST_UNREACH			// specified host unreachable
		, CONN_CLOSED			// connection closed
		, CONN_ABORTED			// connection aborted
		, CONN_REFUSED			// connection refused
		, AUTH_FAILED			// authentication failed
		, SSL_FAILED			// SSL/TLS failed
		, NOT_CONNECTED			// datasource not connected
		, NO_CLIENT_CONNECTED	// no client connected
		, IO_ERROR				// input/output error
		, INVALID_CHARSET		// invalid character set
		, INVALID_CONTENT_TYPE;	// invalid content type
		
		public String toString() {
			switch (this) {
				case FAILED:
					return "Unspecified error";
				case TIMEOUT:
					return "Timeout";
				case NET_UNREACH:
					return "Network unreachable";
				case HOST_UNREACH:
					return "Host unreachable";
				case CONN_CLOSED:
					return "Connection closed";
				case CONN_ABORTED:
					return "Connection aborted";
				case CONN_REFUSED:
					return "Connection refused";
				case AUTH_FAILED:
					return "Authentication failed";
				case SSL_FAILED:
					return "SSL failed";
				case NOT_CONNECTED:
					return "Not connected";
				case NO_CLIENT_CONNECTED:
					return "No client connected";
				case IO_ERROR:
					return "IO error";
				case INVALID_CHARSET:
					return "Invalid charset";
				case INVALID_CONTENT_TYPE:
					return "Invalid content type";
			}
			// Reached for any constant that has no case above.
			return "Unknown error";
		}
	}

	/** The error reason */
	private Error error;

	/**
	 * Gets the error reason
	 *
	 * @return 	the error reason
	 */
	public Error getError( ) {
		return error;
	}
	
	/**
	 * CTOR - uses pre-defined error
	 *
	 * @param error 	error reason
	 */
	
	public DatasourceException( Error error ) {
		super( error.toString( ) );
		this.error = error;
	}

	/**
	 * CTOR - uses a pre-defined error reason together with a nested exception
	 *
	 * @param error			error reason
	 * @param cause			nested exception
	 */
	public DatasourceException( Error error, Throwable cause ) {
		super( error.toString( ), cause );
		this.error = error;
	}

	/**
	 * CTOR - uses a nested exception; sets error reason to Error.FAILED
	 *
	 * @param cause			nested exception
	 */
	public DatasourceException( Throwable cause ) {
		// Uses the cause's message or the FAILED text, and chains the cause itself.
		super( cause != null && cause.getMessage( ) != null ? cause.getMessage( ) : Error.FAILED.toString( ), cause );
		this.error = Error.FAILED;
	}
}
