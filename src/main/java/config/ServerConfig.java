package config;

import android.content.Context;

import com.betfair.sportsbook.R;

/**
 * The one setting that points the app's clients at its servers: the system property
 * {@code sportsbook.server}, else the {@code server_base_url} resource.
 */
public final class ServerConfig {

  private ServerConfig() {
  }

  public static String baseUrl(Context context) {
    // The system property wins when set. CONFIG_PATH is appended directly, so the base URL needs a
    // trailing slash.
    return System.getProperty("sportsbook.server", context.getString(R.string.server_base_url));
  }
}
