/*
 * Checked Bluetooth exception whose message can name its cause.
 */
package com.milerio.bluetooth;

public class TBluetoothException extends Exception {
	private static final long serialVersionUID = 1L;

	public TBluetoothException(final String errorMessage, final Throwable throwRootCause) {
		super(errorMessage, throwRootCause);
	}

	public TBluetoothException(final String errorMessage) {
		super(errorMessage);
	}
	
    /**
     * "Connect failed" with cause message "socket closed" gives "Connect failed caused by socket
     * closed". A missing cause, or a cause with a null message, leaves the message plain.
     */
    public String getMessage() {
    	String retval = null;
    	String cm = null;
    	
    	if (super.getCause() != null) {
    		cm = super.getCause().getMessage();
    	}
    	
    	if (cm != null) {
    		retval = super.getMessage() + " caused by " + cm;
    	} else {
    		retval = super.getMessage();
    	}
    	return retval;
    }
}
