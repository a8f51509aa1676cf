package com.milerio.android.vending.billing;

import android.text.TextUtils;
import android.util.Base64;

import com.milerio.commons.logger.Logger2;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

@SuppressWarnings({"WeakerAccess", "ControlFlowStatementWithoutBraces", "Guava", "TypeParameterUnusedInFormals"})
class SignatureVerifier {

    protected static Logger2 log;

    static {
        log = BillingEnvironment.logger;
    }

    /**
     * Verifies that the data was signed with the given signature.
     *
     * @param base64PublicKey the base64-encoded public key to use for
     * verifying.
     * @param signedData the signed string
     * @param signature the signature for the data
     * @return true if all data is present and the signature matches
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        log.debug("-- verifyPurchase: base64PublicKey=%s", base64PublicKey);
        log.debug("--                 signedData=%s", signedData);
        log.debug("--                 signature=%s", signature);

        // Null or empty inputs return false before any key parsing.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) ||
            TextUtils.isEmpty(signature)) {
            log.warn("-- Purchase verification failed: missing data.");
            return false;
        }
        // A malformed key makes generatePublicKey throw IllegalArgumentException instead of
        // returning false, so callers see an exception.
        return verify(generatePublicKey(base64PublicKey), signedData, signature);
    }

    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws IllegalArgumentException if encodedPublicKey is invalid
     */
    private static PublicKey generatePublicKey(String encodedPublicKey) {
        log.debug("-- generatePublicKey: encodedPublicKey=%s", encodedPublicKey);

        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // A missing RSA provider is treated as unrecoverable rather than as a failed check.
            throw new RuntimeException(e);

        } catch (InvalidKeySpecException e) {
            log.error("-- Invalid key specification.");
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Verifies that the signature matches the computed signature on the data.
     * Returns true if the data is correctly signed.
     *
     * @param publicKey public key
     * @param signedData signed data
     * @param signature Base64-encoded signature
     * @return true if the data and signature match
     */
    private static boolean verify(PublicKey publicKey, String signedData, String signature) {
        log.debug("-- verify: publicKey=%s", publicKey);
        log.debug("--         signedData=%s", signedData);
        log.debug("--         signature=%s", signature);

        Signature signatureAlgorithm;
        boolean result = false;
        byte[] signatureBytes;
        // do/while(false) serves as a breakable block. Each failure breaks out with result still
        // false, and only a successful verify sets it to true.
        do {
            try {
                // Malformed Base64 throws IllegalArgumentException, which is caught here and ends
                // as false.
                signatureBytes = Base64.decode(signature, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                log.warn("-- Base64 decoding failed.");
                break;
            }
            try {
                signatureAlgorithm = Signature.getInstance("SHA1withRSA");
                signatureAlgorithm.initVerify(publicKey);
                // The bytes use the platform default charset (UTF-8 on Android). They must match
                // the bytes that were signed.
                signatureAlgorithm.update(signedData.getBytes());
                if (!signatureAlgorithm.verify(signatureBytes)) {
                    log.warn("-- Signature verification failed...");
                    break;
                }
                result = true;
            } catch (NoSuchAlgorithmException e) {
                log.error("-- NoSuchAlgorithmException.");
            } catch (InvalidKeyException e) {
                log.warn("-- Invalid key specification.");
            } catch (SignatureException e) {
                log.warn("-- Signature exception.");
            }
        } while (false);
        return result;
    }
}
