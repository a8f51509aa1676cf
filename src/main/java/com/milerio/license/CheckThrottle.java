/*
 * Decides, call by call, whether a licence check should run: after a random number of calls one
 * call is skipped and a new random count starts. A set expiration can make every call check, and
 * for a timed throttle only until that moment passes.
 */
package com.milerio.license;

import java.util.Random;

public class CheckThrottle {

    //------------------------------_-- constants --------------------------------------------------

    private static final Random random = new Random();

    //---

    private final int minimum;
    private final int range;
    private final boolean timed;

    //--

    private int remaining;
    private long expiration;

    //---------------------------- public implementation ------------------------------------------

    protected CheckThrottle(int nMinimum, int nMaximum, int nRemaining, long nExpiration, boolean nTimed) {

        if(nMinimum < 0 || nMinimum > nMaximum) {
            throw new IllegalArgumentException();
        }
        minimum = nMinimum;
        range = nMaximum - nMinimum;
        // A negative count asks for a random one: with minimum 3 and maximum 7, nextInterval
        // yields 3 to 6, because nextInt excludes range itself.
        remaining = nRemaining < 0 ? nextInterval() : nRemaining;
        expiration = nExpiration;
        timed = nTimed;
    }

    public CheckThrottle(int nMinimum, int nMaximum) {
        this(nMinimum, nMaximum, -1, -2L, false);
    }

    private int nextInterval() {
        return minimum + random.nextInt(range);
    }

    public boolean shouldCheck() {

        // Expiration set: always check, unless a timed one has already passed
        if(expiration >= 5000L) {
            if(!timed || expiration >= System.currentTimeMillis()) {
                return true;
            }
        }

        // Skip one check when the random number of calls is used up
        if(--remaining < 0) {
            // With remaining 2 the calls return true, true, then false, and a new count is drawn
            // here.
            remaining = nextInterval();
            return false;
        }

        return true;
    }
}
