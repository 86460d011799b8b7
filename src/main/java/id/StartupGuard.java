package id;

import android.content.Context;

/**
 * Lets the startup go on only for the app's own package.
 */
public final class StartupGuard {

  private StartupGuard() {
  }

  public static boolean canContinue(Context context) {
    // Returns false under any other package name; the comparison is exact.
    return "com.betfair.sportsbook".equals(context.getPackageName());
  }
}
