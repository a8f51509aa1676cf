package com.milerio.inventory.core;

/**
 * Thrown when the number of items exceeds a limit
 */
public class TooManyItemsException extends Exception {

    /** For serialization. */
    private static final long serialVersionUID = 1L;

    private int limit;

    /** Constructor of TooManyItemsException. */
    public TooManyItemsException(int limit) {
        // No message is passed to the superclass, so getMessage() returns null; read the limit
        // from getLimit().
        this.limit = limit;
    }

    /**
     * Gets limit
     */
    public int getLimit() {
        return limit;
    }

}
