package web;

import android.webkit.CookieManager;
import android.webkit.WebView;

import javax.inject.Inject;

/**
 * Binds the ready web app's WebView to the cookie store: it takes the sign-in cookies of the web
 * app's other hosts, and the cookies set so far are written to storage.
 */
public class WebViewBinder {

  @Inject
  public WebViewBinder() {
  }

  public void bind(WebView webView) {
    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.setAcceptCookie(true);
    // Lets this WebView store cookies set by hosts other than the page's own.
    cookieManager.setAcceptThirdPartyCookies(webView, true);
    // Writes the cookies held so far to storage.
    cookieManager.flush();
  }
}
