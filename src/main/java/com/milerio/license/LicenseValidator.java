package com.milerio.license;

/**
 * A license of one kind that validates its value and tells when it expires. The expiration is a
 * time in milliseconds; below 0 means missing or invalid, 0 means a validation is running.
 *
 * @param <T> the type of the license value
 */
public interface LicenseValidator<T> {

    //------------------------------_-- types ------------------------------------------------------

    /**
     * Receives the end of a validation.
     */
    interface ValidationCallback {

        /**
         * @param source  the license that was validated
         * @param message a status or error text, may be null
         * @param error   the error that ended the validation, or null
         */
        void onValidation(LicenseValidator<?> source, String message, Throwable error);
    }

    //---------------------------- public interface -----------------------------------------------

    void setValue(T value);

    T getValue();

    /**
     * @return the kind of the license, a letter code such as 'F' (70) for a license file
     */
    int getKind();

    long getExpiration();

    /**
     * Starts the validation; the callback receives its end.
     *
     * @return true if the validation was started (or ended at once), false otherwise
     */
    boolean validate(ValidationCallback callback);

    void release();

    /**
     * @return the product the license was issued for, or null if the license does not tell
     */
    default Object getProductCode() {
        return null;
    }
}
