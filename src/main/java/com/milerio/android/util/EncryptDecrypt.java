/*
 * Derives a DES secret key from a text key and decrypts Base64 strings with it. Instances come
 * only from create, which runs the private constructor and then generateKey and setKey, in that
 * order. The constructor picks the cipher name and leaves the key null. decrypt then uses the
 * stored key and cipher name on each call.
 */
package com.milerio.android.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class EncryptDecrypt {
	/**
	 * EM_UNKNOWN has no cipher name, so cipherNameOf rejects it, and create fails with
	 * InvalidParameterException before any key is derived.
	 */
	static public enum E_EncryptionMethods {EM_UNKNOWN, EM_DES}
	E_EncryptionMethods method;
	String keyText;
	SecretKey key;
	String cipherName;
	
	/**
	 * A key derivation failure propagates as GeneralSecurityException, so no half-built instance
	 * is ever returned.
	 */
	public static EncryptDecrypt create(final E_EncryptionMethods encryptMethod, final String secretKey) throws GeneralSecurityException {
		final EncryptDecrypt self = new EncryptDecrypt(encryptMethod, secretKey);
		SecretKey key = self.generateKey(encryptMethod, secretKey);
		self.setKey(key);
			
		return self;
	}

	/**
	 * Decodes the Base64 text and runs one doFinal with the stored key, then reads the plain bytes
	 * as UTF-8. Any JCA failure, such as a wrong key or bad padding, is rethrown as a
	 * GeneralSecurityException that keeps the original as its cause.
	 */
	public String decrypt(final String base64EncryptedString) throws GeneralSecurityException {
		try {
			final byte[] encryptedPWBytes = Base64.decode(base64EncryptedString, Base64.DEFAULT);
			// A fresh Cipher on every call means no cipher state is shared between calls.
			final Cipher cipher = Cipher.getInstance(cipherName); 
			cipher.init(Cipher.DECRYPT_MODE, key);
			final byte[] plainTextPWBytes = cipher.doFinal(encryptedPWBytes);
    		return new String(plainTextPWBytes, "UTF8");
		} catch (GeneralSecurityException pGeneralSecurityException) {
			//invalid key or invalid encrypted string passed.
			throw new GeneralSecurityException(pGeneralSecurityException.getLocalizedMessage(), pGeneralSecurityException); 
		} catch (UnsupportedEncodingException pUnsupportedEncodingException) {
			//shouldn't happen: Internal Error ???
			throw new NullPointerException(String.format("Internal error: encoding '%s' not supported", "UTF8"));
		}
	}
	
	/**
	 * DESKeySpec uses the first 8 bytes of the UTF-8 key and throws InvalidKeyException if there
	 * are fewer. For example, "abcdefghij" yields the same key as "abcdefgh", while "abc" fails.
	 */
	private SecretKey generateKey(final E_EncryptionMethods method, final String key) throws GeneralSecurityException {
		SecretKey secretKey;
		try {
			final byte[] keyBytes = key.getBytes("UTF8");
			switch (method) {
			case EM_DES:
				final DESKeySpec keySpec = new DESKeySpec(keyBytes);
				final String cipherName = cipherNameOf(method);
				secretKey = SecretKeyFactory.getInstance(cipherName).generateSecret(keySpec);
				break;
			default:
				 // The constructor's cipherNameOf call has already rejected other methods before
				 // create gets here.
				 throw new InvalidParameterException(String.format("Internal error: encryption method '%s' not supported", method.toString()));
			}
			return secretKey;
		} catch (GeneralSecurityException pGeneralSecurityException) {
			throw new GeneralSecurityException(pGeneralSecurityException.getLocalizedMessage(), pGeneralSecurityException);
		} catch (UnsupportedEncodingException pUnsupportedEncodingException) {
			// UTF-8 is a standard charset on Java platforms, so this branch is not expected to
			// run.
			throw new NullPointerException(String.format("Internal error: encoding '%s' not supported", "UTF8"));
		}
	}

	private EncryptDecrypt(E_EncryptionMethods encryptionMethod, String secretKey) {
		method = encryptionMethod;
		cipherName = cipherNameOf(method);
		keyText = secretKey;
		key = null;
	}
	
	protected void setKey(SecretKey key) {
		this.key = key;
	}

	/**
	 * The returned JCA algorithm name serves both the key factory in generateKey and the Cipher in
	 * decrypt.
	 */
	private String cipherNameOf(E_EncryptionMethods method) {
		String cipherName;
		switch (method) {
		case EM_DES: 
			cipherName = "DES";
			break;
		default:
			throw new InvalidParameterException(String.format("Internal error: encryption method '%s' not supported", method.toString()));
		}
		return cipherName;
	}

	
}
