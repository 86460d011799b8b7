package util;

import android.content.Context;

import androidx.core.os.ConfigurationCompat;

import java.util.HashMap;
import java.util.Map;

import settings.FingerprintSettings;

/**
 * The request headers that a game opened over the wrapper is loaded with.
 */
public final class HeaderFactory {

  private HeaderFactory() {
  }

  /** A new, changeable map: the app's language and package, and the session token when signed in. */
  public static Map<String, String> buildHeaders(Context context) {
    Map<String, String> headers = new HashMap<>();
    // The first configured locale is the one the app's resources use; it is sent as a tag such as
    // "en-GB".
    headers.put("Accept-Language", ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0).toLanguageTag());
    headers.put("X-Requested-With", context.getPackageName());
    String sessionToken = FingerprintSettings.getSessionToken();
    // Left out when signed out, rather than sent empty.
    if (sessionToken != null) {
      headers.put("X-Authentication", sessionToken);
    }
    return headers;
  }
}
