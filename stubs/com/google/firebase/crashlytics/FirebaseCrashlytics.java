// Stand-in for Firebase Crashlytics (Firebase is not served here): a recorded exception is written
// to the log under the tag "FirebaseCrashlytics" instead of being sent to a crash-report service.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {

  private static final String TAG = "FirebaseCrashlytics";
  private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

  private FirebaseCrashlytics() {
  }

  public static FirebaseCrashlytics getInstance() {
    return INSTANCE;
  }

  public void recordException(Throwable throwable) {
    Log.e(TAG, "Recorded exception", throwable);
  }
}
