package com.milerio.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.milerio.android.preference.DefaultedPreferenceStore;
import com.milerio.android.preference.PreferenceKeys;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * HashedPreference is used to save an encoded value in the preferences,
 * without having to worry about the encoding model.
 *
 */
public class HashedPreference {

	public enum Encoding {
		/** The given value is stored in cleartext */
		NONE,
		/** The Base-64 representation of the given value is used */
		BASE64,
		/** The digested value is stored, using a SHA-256 digester */
		SHA256
	};

	private final static Charset CHARSET = StandardCharsets.UTF_8;

	/**
	 * The first getInstance call decides the Context and Encoding. Arguments of later calls are
	 * ignored.
	 */
	private static HashedPreference instance = null;

	protected DefaultedPreferenceStore preferences;
	protected String key = PreferenceKeys.HASHED_VALUE;
	private final Encoding encoding;

	public HashedPreference(DefaultedPreferenceStore preferences,
			Encoding encoding) {
		this.preferences = preferences;
		this.encoding = encoding;
	}

	public HashedPreference(Context context, Encoding encoding) {
		this(new DefaultedPreferenceStore(context, true), encoding);
	}

	public static HashedPreference getInstance(Context context, Encoding encoding) {
		if (instance == null) {
			instance = new HashedPreference(context, encoding);
		}
		return instance;
	}

	/**
	 * Empty input matches only an empty stored value. Otherwise the encoded input is compared with
	 * the stored string, so the encoding must be the one used by store().
	 */
	public boolean matchesValue(String value) {
		String newHash = encode(value);
		String savedHash = load();

		if (TextUtils.isEmpty(newHash)) { // new value is empty
			// return true if the old hashed password is also empty
			return TextUtils.isEmpty(savedHash);
		} else { // new value is not empty
			// compare it with the hashed password an return result
			return newHash.equals(savedHash);
		}
	}

	public void store(String value) {
		writeEncoded(encode(value));
	}

	public void clear() {
		preferences.putString2(key, "");
	}

	public String load() {
		return preferences.getString2(key, "");
	}

	private void writeEncoded(String encoded) {
		// Empty encoded values are written as "" through clear(), the same value load() returns
		// when nothing is stored.
		if (TextUtils.isEmpty(encoded)) {
			clear();
		} else {
			preferences.putString2(key, encoded);
		}
	}

	/**
	 * Generates an encoded String from the plain text
	 * using the preferred method, as specified in the {@link Encoding}.
	 * @param value to be encoded
	 * @return the encoded value
	 */
	private String encode(String value) {
		// Null and "" both encode to "", which means "not set".
		if (TextUtils.isEmpty(value)) {
			value = "";

		} else {
			switch(encoding) {
				case NONE:
					break;

				case BASE64:
					// DEFAULT flags wrap lines and append a newline, unlike the NO_WRAP used for
					// SHA256.
					value = Base64.encodeToString(value.getBytes(CHARSET), Base64.DEFAULT);
					break;

				case SHA256:
					try {
						MessageDigest digester = MessageDigest.getInstance("SHA-256");
						byte[] digest = digester.digest(value.getBytes(CHARSET));
						// The 32-byte SHA-256 digest becomes a 44-character Base64 string.
						value = Base64.encodeToString(digest, Base64.NO_WRAP);
					} catch (NoSuchAlgorithmException nsae) {
						throw new RuntimeException("Missing algorithm");
					}
					break;

				default: throw new RuntimeException("Encoding not implemented");
			}
		}
		return value;
	}

}
