// Stand-in for the update config server: answers GET /update/config.json with the flavour list
// (application id and the archive's download URL, minimum SDK, minimum and latest version codes)
// that UpdateChecker reads to decide whether an update is forced.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The minimum version code it serves comes from {@link #setMinVersionCode(long)} (default 1, the
 * app's own version, so nothing is forced). {@link #setFailing(boolean)} makes it answer 500.
 */
public class UpdateConfigHandler implements HttpHandler {

  static final String APPLICATION_ID = "com.betfair.sportsbook";
  static final int MIN_SDK_VERSION = 21;

  private static volatile Long minVersionCode;
  private static volatile boolean failing;
  private static final AtomicInteger requestCount = new AtomicInteger();

  public static void setMinVersionCode(long versionCode) {
    minVersionCode = versionCode;
  }

  public static void setFailing(boolean fail) {
    failing = fail;
  }

  /** Back to the default and a working config. */
  public static void reset() {
    minVersionCode = null;
    failing = false;
    requestCount.set(0);
  }

  /** How many config requests were answered, so a run can tell the app asked. */
  public static int getRequestCount() {
    return requestCount.get();
  }

  static long currentMinVersionCode() {
    Long set = minVersionCode;
    return set != null ? set : 1L;
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      if (!path.endsWith("/update/config.json")) {
        send(exchange, 404, "text/plain", "Not found: " + path);
        return;
      }
      if (!"GET".equals(exchange.getRequestMethod())) {
        send(exchange, 405, "text/plain", "Method not allowed");
        return;
      }
      requestCount.incrementAndGet();
      if (failing) {
        send(exchange, 500, "text/plain", "Update config unavailable");
        return;
      }
      send(exchange, 200, "application/json", configJson(downloadUrl(exchange), currentMinVersionCode()));
    } finally {
      exchange.close();
    }
  }

  /** The newest build sits next to the config on this server. */
  private static String downloadUrl(HttpExchange exchange) {
    String host = exchange.getRequestHeaders().getFirst("Host");
    if (host == null) {
      host = exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort();
    }
    return "http://" + host + "/update/sportsbook-latest.apk";
  }

  static String configJson(String downloadUrl, long minVersion) {
    return "{\"flavors\":[{\"applicationId\":\"" + APPLICATION_ID + "\","
        + "\"archive\":{\"downloadUrl\":\"" + downloadUrl + "\","
        + "\"minSdkVersion\":" + MIN_SDK_VERSION + ","
        + "\"minVersionCode\":" + minVersion + ","
        + "\"versionCode\":" + Math.max(minVersion, 1L) + "}}]}";
  }

  private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
