package campaign;

import com.urbanairship.UAirship;

import config.ServerConfig;

import okhttp3.HttpUrl;

/**
 * Makes the Neolane (Adobe Campaign) tracking endpoint: {@code neolane/track} on the app's server.
 */
public final class NeolaneFactory {

  private NeolaneFactory() {
  }

  public static HttpUrl create() {
    // baseUrl must end with a slash. HttpUrl.get throws on a malformed result.
    return HttpUrl.get(ServerConfig.baseUrl(UAirship.getApplicationContext()) + "neolane/track");
  }
}
