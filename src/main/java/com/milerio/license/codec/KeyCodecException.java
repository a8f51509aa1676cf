package com.milerio.license.codec;

/**
 * A license key that cannot be decoded.
 */
public class KeyCodecException extends Exception {

    private static final long serialVersionUID = 1L;

    public KeyCodecException(String reason) {
        super(reason);
    }

    public KeyCodecException(String reason, Throwable cause) {
        super(reason, cause);
    }
}
