// Stand-in for Firebase Analytics' FirebaseAnalytics (com.google.firebase:firebase-analytics), written from the
// app's calls. Events go to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Logs the app's analytics events.
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    /**
     * Event parameter names.
     */
    public static class Param {
        public static final String ITEM_NAME = "item_name";
    }

    private FirebaseAnalytics() {
    }

    /**
     * The context argument is ignored here, while Firebase Analytics uses it to set up the
     * instance.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * @param params the event's parameters, or null
     */
    public void logEvent(String name, Bundle params) {
        Log.i("FA", "Logging event: " + name + (params != null ? " " + params : ""));
    }
}
