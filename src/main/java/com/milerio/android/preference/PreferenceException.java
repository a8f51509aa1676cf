package com.milerio.android.preference;

/**
 * This exception is thrown whenever processing a preference failed or a
 * preference value is invalid.
 */
public class PreferenceException extends Exception {

	private static final long serialVersionUID = 1L;

	private String m_sKey;
	private String m_sValue;

	/**
	 * Creates a new PreferenceException with Key, Value which failed and cause.
	 * 
	 * @param sKey
	 *            key
	 * @param sValue
	 *            value which failed
	 * @param cause
	 *            cause
	 */
	public PreferenceException(String sKey, String sValue, Throwable cause) {
		// The message includes both key and value, so a null argument appears as "null" in the
		// text.
		super("Invalid value '" + sValue + "' for preference " + sKey, cause);

		m_sKey = sKey;
		m_sValue = sValue;
	}

	public PreferenceException(String sMessage) {
		super(sMessage);

		// The message-only constructor sets key and value to empty strings, so getKey and getValue
		// never return null for this form.
		m_sKey = "";
		m_sValue = "";
	}

	/**
	 * Gets the key of the preference which throw this exception.
	 * 
	 * @return key of the preference
	 */
	public String getKey() {
		return m_sKey;
	}

	/**
	 * Gets the value of the preference which throw this exception.
	 * 
	 * @return value of preference
	 */
	public String getValue() {
		return m_sValue;
	}
}
