package util;

import android.app.Activity;

import com.betfair.sportsbook.R;

import mg.ErrorLogger;

import navigation.WrapperCallbacks;

/**
 * Reports an error of the web app: it is logged and the user is told.
 */
public final class ErrorReporter {

  private ErrorReporter() {
  }

  /** May be called from any thread. */
  public static void reportError(Activity activity) {
    ErrorLogger.log(new IllegalStateException("The web app reported an error"));
    if (activity instanceof WrapperCallbacks) {
      // The snackbar touches views, so it runs on the UI thread. Activities that are not
      // WrapperCallbacks only log.
      activity.runOnUiThread(() -> ((WrapperCallbacks) activity).showMessageSnackbar(R.string.web_app_error));
    }
  }
}
