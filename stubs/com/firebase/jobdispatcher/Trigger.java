/*
 * Stand-in for firebase-jobdispatcher's Trigger: when a job may run, as a window in seconds
 * from scheduling. The stand-in runs the job at the window's start.
 */
package com.firebase.jobdispatcher;

public final class Trigger {
    final int windowStart;

    private Trigger(int windowStart) {
        this.windowStart = windowStart;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowStart);
    }
}
