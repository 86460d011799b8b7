package com.dalribex.wrapper.js;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONArray;

import java.util.List;

/**
 * Sends native results to the web app by calling the functions of its {@code window.nativeBridge}
 * object in the WebView. Text goes as JavaScript string literals; calls made off the main thread are
 * posted to it.
 */
public final class JsBridge {

  private final WebView webView;

  public JsBridge(WebView webView) {
    this.webView = webView;
  }

  private void call(String function, String arguments) {
    // The guard makes the script do nothing while the page has not defined window.nativeBridge.
    String script = "window.nativeBridge && window.nativeBridge." + function + "(" + arguments + ");";
    // evaluateJavascript has to run on the main thread, so calls from other threads are posted to
    // the WebView.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      webView.evaluateJavascript(script, null);
    } else {
      webView.post(() -> webView.evaluateJavascript(script, null));
    }
  }

  /** The text as a JavaScript string literal. */
  private static String quote(String text) {
    if (text == null) {
      return "null";
    }
    StringBuilder literal = new StringBuilder("\"");
    for (char c : text.toCharArray()) {
      // Quotes and backslashes are escaped, so the text cannot end the literal early.
      if (c == '"' || c == '\\') {
        literal.append('\\').append(c);
      } else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
        literal.append(String.format("\\u%04x", (int) c));
      } else {
        literal.append(c);
      }
    }
    return literal.append('"').toString();
  }

  /** A link (JSON text of a push or notification) for the web app to open. */
  public void sendLink(String link, boolean foreground) {
    // foreground goes as a bare true or false.
    call("onLink", quote(link) + ", " + foreground);
  }

  /** The app link that opened the app. */
  public void sendDeepLink(Uri uri) {
    call("onDeepLink", quote(uri == null ? null : uri.toString()));
  }

  /** The result list of a native request. */
  public void sendList(List<?> result) {
    // JSON array text is also a valid JavaScript array literal.
    call("onNativeResult", new JSONArray(result).toString());
  }

  /** The yes/no result of a native request. */
  public void sendBoolean(boolean result) {
    call("onNativeResult", String.valueOf(result));
  }

  /** A named native setting, such as isNativeLoginActive. */
  public void sendNamedBoolean(String name, boolean value) {
    call("onNativeSetting", quote(name) + ", " + value);
  }

  /** An error code, such as SDK_ERROR. */
  public void sendError(String code) {
    call("onNativeError", quote(code));
  }

  /** The push registration of this device. */
  public void register(String channelId, String sessionId, String appKey) {
    call("onPushRegistration", quote(channelId) + ", " + quote(sessionId) + ", " + quote(appKey));
  }
}
