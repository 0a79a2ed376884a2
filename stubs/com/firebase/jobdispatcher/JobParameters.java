/*
 * Stand-in for firebase-jobdispatcher's JobParameters: what a JobService gets for the job it
 * runs, read from the intent that started it (the job's extras).
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class JobParameters {
    private final Bundle extras;

    JobParameters(Bundle extras) {
        this.extras = extras;
    }

    /** The job's extras; null for a job scheduled without extras. */
    public Bundle getExtras() {
        return extras;
    }
}
