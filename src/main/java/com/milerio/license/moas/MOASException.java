/*
 * Carries an error from the license service, with an optional cause or the raw response text the
 * server sent back.
 */
package com.milerio.license.moas;

public class MOASException extends Exception {

    private static final long serialVersionUID = 1L;

    private String            serverResponse;

    public MOASException(final String reason, final Throwable e) {
        super(reason, e);
    }

    public MOASException(final String reason) {
        super(reason);
    }

    /**
     * The server response passed here is the only way serverResponse is set, so the other
     * constructors leave it null.
     */
    public MOASException(final String reason, final String serverResponse) {
        super(reason);
        this.serverResponse = serverResponse;
    }

    /**
     * Whatever the flag, returns the stored server response when one was given, and the ordinary
     * message otherwise.
     */
    public String getMessage(final boolean serverResponse) {
        return this.serverResponse == null ? super.getMessage() : this.serverResponse;
    }

    public String getServerResponse() {
        return serverResponse;
    }
}
