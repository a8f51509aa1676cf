package com.milerio.android.license;

/**
 * Hands license validation results on to the listener that is set at the time they arrive. A
 * screen sets itself as listener while it is shown and clears it when it is left.
 */
public class LicenseManager {

    /**
     * Receives the end of a license validation.
     */
    public interface LicenseListener {

        /**
         * @param product the license kind, a letter code such as 'F' (70)
         * @param rc      0 valid, 1 invalid, 2 expired, 3 error
         * @param detail  the validation detail text
         * @param e       the error that ended the validation, or null
         */
        void onValidationResult(int product, int rc, String detail, Throwable e);
    }

    /**
     * When true, a result that arrives while no listener is set is kept and handed to the next
     * listener that is set.
     */
    private final boolean keepResult;

    private LicenseListener listener;

    private Object[] pendingResult;

    public LicenseManager(boolean keepResult) {
        this.keepResult = keepResult;
    }

    public synchronized void setListener(LicenseListener listener) {
        this.listener = listener;

        if (listener != null && pendingResult != null) {
            Object[] result = pendingResult;
            pendingResult = null;
            listener.onValidationResult((Integer) result[0], (Integer) result[1], (String) result[2],
                    (Throwable) result[3]);
        }
    }

    /**
     * Hands a validation result on to the listener.
     */
    public synchronized void onValidationResult(int product, int rc, String detail, Throwable e) {
        if (listener != null) {
            listener.onValidationResult(product, rc, detail, e);
        } else if (keepResult) {
            pendingResult = new Object[] { product, rc, detail, e };
        }
    }
}
