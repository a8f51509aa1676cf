package com.milerio.license2;

/**
 * Failure of a license activation or of reading the license data: the request could not be built or
 * sent, the server answered nothing usable or refused, or a license source could not be read.
 */
public class ActivationException extends Exception {

    private static final long serialVersionUID = 1L;

    private String            serverResponse;

    public ActivationException(final String reason, final Throwable e) {
        super(reason, e);
    }

    public ActivationException(final String reason) {
        super(reason);
    }

    public ActivationException(final String reason, final String serverResponse) {
        super(reason);
        this.serverResponse = serverResponse;
    }

    public String getMessage(final boolean serverResponse) {
        return this.serverResponse == null ? super.getMessage() : this.serverResponse;
    }

    public String getServerResponse() {
        return serverResponse;
    }
}
