/*
 * Stand-in for Firebase Crashlytics (not served here): the members the app calls. Keys and
 * breadcrumbs go to the log instead of a crash-reporting service.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCustomKey(String key, String value) {
        Log.i("Crashlytics", key + "=" + value);
    }

    public void log(String message) {
        Log.i("Crashlytics", message);
    }
}
