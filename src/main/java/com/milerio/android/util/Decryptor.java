package com.milerio.android.util;

import java.security.GeneralSecurityException;

/**
 * Derives the hardware key (HIMEI) from the IMEI number. The derivation is not part of this
 * version: every conversion is refused, so devices are identified by their serial number or
 * Android ID instead.
 */
public final class Decryptor {

    private static final Decryptor instance = new Decryptor();

    private Decryptor() {
    }

    public static Decryptor getInstance() {
        return instance;
    }

    /**
     * @param value the IMEI number
     * @return the derived key
     * @throws GeneralSecurityException always, the derivation is not available
     */
    public String convert(String value) throws GeneralSecurityException {
        throw new GeneralSecurityException("No key derivation available");
    }
}
