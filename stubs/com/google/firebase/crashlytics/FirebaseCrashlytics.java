/*
 * Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics.FirebaseCrashlytics): reports, keys
 * and exceptions go to the log under the tag "Firebase".
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.i("Firebase", "report " + message);
    }

    public void recordException(Throwable throwable) {
        Log.w("Firebase", "exception", throwable);
    }

    public void setCustomKey(String key, String value) {
        Log.i("Firebase", "key " + key + "=" + value);
    }
}
