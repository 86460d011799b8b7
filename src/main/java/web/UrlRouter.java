package web;

import android.net.Uri;

import javax.inject.Inject;

/**
 * The wrapper URL that the screen was routed to once the jurisdiction was resolved.
 */
public class UrlRouter {

  private Uri route;

  @Inject
  public UrlRouter() {
  }

  /** Records the wrapper URL of the jurisdiction. */
  public void route(Uri uri, String jurisdiction) {
    route = uri;
  }

  /** The routed wrapper URL; empty until the jurisdiction is resolved. */
  public String getPending() {
    // Gives an empty string, never null, before any route is recorded.
    return route == null ? "" : route.toString();
  }
}
