// Stand-in for Firebase Crash Reporting's FirebaseCrash (com.google.firebase:firebase-crash), written from the
// app's calls. Reports go to the log.
package com.google.firebase.crash;

import android.util.Log;

/**
 * Reports caught exceptions.
 */
public final class FirebaseCrash {
    private FirebaseCrash() {
    }

    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "Reported exception", throwable);
    }
}
