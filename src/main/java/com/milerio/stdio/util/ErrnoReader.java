package com.milerio.stdio.util;

import android.system.ErrnoException;

/**
 * Reads the system error number that an I/O failure carries.
 */
public final class ErrnoReader {

    private ErrnoReader() {
    }

    /**
     * Follows the cause chain to the first {@link ErrnoException} and returns its errno, or 0 when
     * there is none.
     */
    public static int readErrno(Throwable throwable) {
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            if (t instanceof ErrnoException) {
                return ((ErrnoException) t).errno;
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return 0;
    }

}
