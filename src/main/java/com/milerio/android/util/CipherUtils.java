package com.milerio.android.util;

import java.security.GeneralSecurityException;

/**
 * Text cipher chosen by algorithm and key label. No cipher is available in this build: every
 * conversion refuses with a GeneralSecurityException.
 */
public class CipherUtils {

	public enum CipherAlgorithm {
		EM_DES
	}

	private final CipherAlgorithm algorithm;

	private CipherUtils(CipherAlgorithm algorithm) {
		this.algorithm = algorithm;
	}

	public static CipherUtils create(CipherAlgorithm algorithm, String keyLabel) {
		return new CipherUtils(algorithm);
	}

	/**
	 * @throws GeneralSecurityException always: the cipher is not available
	 */
	public String convert(String text) throws GeneralSecurityException {
		throw new GeneralSecurityException("Cipher " + algorithm + " is not available");
	}
}
