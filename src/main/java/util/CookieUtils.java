package util;

import android.net.Uri;
import android.webkit.CookieManager;

import java.util.Arrays;
import java.util.List;

/**
 * The WebView's cookies and the web app's cookie consent.
 */
public final class CookieUtils {

  /** The consent categories of the web app; consent counts as given when all of them are active. */
  private static final List<String> CONSENT_CATEGORIES = Arrays.asList("necessary", "performance", "functional", "targeting");

  private CookieUtils() {
  }

  public static void setCookie(String url, String cookie) {
    CookieManager cookieManager = CookieManager.getInstance();
    // Cookies are only stored while acceptance is on, so it is turned on first.
    cookieManager.setAcceptCookie(true);
    cookieManager.setCookie(url, cookie);
    // Writes the cookie to storage at once rather than waiting for the WebView's own save.
    cookieManager.flush();
  }

  /** A cookie for the host of the URL and all of its paths; secure for https URLs. */
  public static String buildCookie(String url, String name, String value) {
    Uri uri = Uri.parse(url);
    // A null value gives an empty one: "sid" and null give "sid=".
    StringBuilder cookie = new StringBuilder(name).append('=').append(value == null ? "" : value);
    // With no host (a relative URL, for example), no Domain is added and the cookie stays
    // host-only.
    if (uri.getHost() != null) {
      cookie.append("; Domain=").append(uri.getHost());
    }
    cookie.append("; Path=/");
    // An https URL with host h gives "sid=x; Domain=h; Path=/; Secure".
    if ("https".equalsIgnoreCase(uri.getScheme())) {
      cookie.append("; Secure");
    }
    return cookie.toString();
  }

  public static String createCookie(String url, String name, String value) {
    return buildCookie(url, name, value);
  }

  /** Whether the active categories include every consent category. */
  public static boolean isAllEnabled(List<String> categories) {
    // A null list means no consent. Extra categories beyond the four do not matter.
    return categories != null && categories.containsAll(CONSENT_CATEGORIES);
  }
}
