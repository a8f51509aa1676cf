package com.milerio.stdio.util;

/**
 * String helpers.
 */
public final class Strings {

    private Strings() {
    }

    /**
     * Returns true for null, an empty string, or a string of white space only.
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

}
