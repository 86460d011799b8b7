package util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.util.Locale;

/**
 * Reads the links that open the app, and checks that a link can be opened elsewhere.
 */
public final class DeepLinkUtils {

  private DeepLinkUtils() {
  }

  /** A web link that opened the app: the wrapper loads it itself. */
  public static boolean isRedirect(Intent intent) {
    String scheme = scheme(intent);
    // An intent with no data or no scheme is neither a redirect nor a deep link.
    return "http".equals(scheme) || "https".equals(scheme);
  }

  /** An app link (for example sportsbook://...) that opened the app: the web app handles it. */
  public static boolean isDeepLink(Intent intent) {
    return scheme(intent) != null && !isRedirect(intent);
  }

  private static String scheme(Intent intent) {
    if (intent == null || intent.getData() == null || intent.getData().getScheme() == null) {
      return null;
    }
    // ROOT makes "HTTPS" match in every device locale, including ones where "I" lower-cases to a
    // dotless i.
    return intent.getData().getScheme().toLowerCase(Locale.ROOT);
  }

  /** Whether an installed activity takes the intent. */
  public static boolean canHandleIntent(Context context, Intent intent) {
    return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
  }

  /** Opens this app's page in the system settings. */
  public static Intent createSettingsIntent(Context context) {
    // NEW_TASK lets this be started from a context that is not an activity.
    return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", context.getPackageName(), null))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  }
}
