/*
 * Placeholder validator for a given kind that stores no value: writes are discarded, reads give
 * null, and validate reports "No license" with the kind to the callback and returns true.
 */
package com.milerio.license;

public class NoLicense implements LicenseValidator {

    //------------------------------_-- constants --------------------------------------------------

    private final int kind;

    //---------------------------- public implementation ------------------------------------------

    public NoLicense(int nKind) {
        kind = nKind;
    }

    @Override
    public void setValue(Object value) {
        // The cast means a non-String value throws ClassCastException before writeValue drops it.
        writeValue((String)value);
    }

    @Override
    public Object getValue() {
        return readValue();
    }

    @Override
    public boolean validate(LicenseValidator.ValidationCallback callback) {
        callback.onValidation(this, "No license (type " + kind + ")", null);
        return true;
    }

    @Override
    public int getKind() {
        return kind;
    }

    public String readValue() {
        return null;
    }

    public void writeValue(String value) {
    }

    @Override
    public long getExpiration() {
        // Fixed value, the same one MoasLicense holds while it has no licence key.
        return -2L;
    }

    @Override
    public void release() {

    }
}
