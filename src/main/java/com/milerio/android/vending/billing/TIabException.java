/*
 * Checked billing exception whose message adds the cause's message after a blank line.
 */
package com.milerio.android.vending.billing;

public class TIabException extends Exception {

	public TIabException(String reason) {
		super(reason);
	}

	public TIabException(String reason, Throwable cause) {
		super(reason, cause);
	}

	public TIabException(Throwable cause) {
		super(cause);
	}
	
    /**
     * 
     * @see java.lang.Throwable#getMessage()
     */
    @Override
    public String getMessage() {
    	// For example, "Purchase failed" with cause message "timeout" gives "Purchase
    	// failed\n\ntimeout". Without a cause the message is unchanged.
    	String message = super.getMessage();
    	
    	Throwable cause = getCause();
    	if (cause != null) {
    		message += "\n\n" + cause.getMessage();
    	}
    	
    	return message;
    }
}
