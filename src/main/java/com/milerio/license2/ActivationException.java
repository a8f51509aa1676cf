package com.milerio.license2;

import com.milerio.license.moas.MOASException;

/**
 * Failure of a license activation or of reading the license data: the request could not be built or
 * sent, the server answered nothing usable or refused, or a license source could not be read.
 */
public class ActivationException extends MOASException {

    private static final long serialVersionUID = 1L;

    public ActivationException(final String reason, final Throwable e) {
        super(reason, e);
    }

    public ActivationException(final String reason) {
        super(reason);
    }

    public ActivationException(final String reason, final String serverResponse) {
        super(reason, serverResponse);
    }
}
