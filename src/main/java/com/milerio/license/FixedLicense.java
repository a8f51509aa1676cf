/*
 * Licence holder whose kind and expiration are fixed at construction, with a value slot that
 * callers set and read back. validate returns false without calling the callback, and release has
 * nothing to free.
 */
package com.milerio.license;

public class FixedLicense implements LicenseValidator<Object> {

    //------------------------------_-- constants --------------------------------------------------

    private final int kind;
    private final long expiration;

    //--

    private Object value;

    //---------------------------- public implementation ------------------------------------------

    public FixedLicense(int nKind, long nExpiration) {
        super();
        kind = nKind;
        expiration = nExpiration;
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public int getKind() {
        return kind;
    }

    @Override
    public long getExpiration() {
        return expiration;
    }

    @Override
    public String toString() {
        // With kind 2, expiration 100 and value "x" this gives "Fix license (2,100,x)"; a null
        // value prints as null.
        return "Fix license (" + kind + "," + expiration + "," + value + ")";
    }

    @Override
    public boolean validate(LicenseValidator.ValidationCallback callback) {
        return false;
    }

    @Override
    public void release() {

    }
}
