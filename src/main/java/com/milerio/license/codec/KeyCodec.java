package com.milerio.license.codec;

import java.util.Base64;

/**
 * Decodes license keys. A key is the Base64 text of its data: the expiration date in its first 6
 * bytes, then the signature.
 */
public final class KeyCodec {

    /** The date and at least one byte of signature */
    private static final int MINIMUM_LENGTH = 7;

    private KeyCodec() {
    }

    /**
     * @param key the license key
     * @return the key data: 6 bytes of date, then the signature
     * @throws KeyCodecException if the key is no Base64 text or too short
     */
    public static byte[] decode(String key) throws KeyCodecException {
        byte[] data;
        try {
            data = Base64.getDecoder().decode(key.trim());
        } catch (IllegalArgumentException ex) {
            throw new KeyCodecException("Invalid key format", ex);
        }
        if (data.length < MINIMUM_LENGTH) {
            throw new KeyCodecException("Key too short");
        }
        return data;
    }
}
