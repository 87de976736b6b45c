// Stand-in for Firebase Crashlytics (stubs/): its crash-report service and a Firebase project's
// configuration can't be had here. Only the members the app calls; recorded exceptions go to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private boolean mCollectionEnabled;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    public void recordException(Throwable throwable) {
        if (mCollectionEnabled) {
            Log.e("FirebaseCrashlytics", "Recorded exception", throwable);
        }
    }
}
