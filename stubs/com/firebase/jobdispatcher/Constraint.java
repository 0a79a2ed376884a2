/*
 * Stand-in for firebase-jobdispatcher's Constraint: the job constraint the app uses, with the
 * library's value (ON_ANY_NETWORK = 2).
 */
package com.firebase.jobdispatcher;

public final class Constraint {
    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
