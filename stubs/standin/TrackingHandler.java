// Stand-in for the push registrar (POST /push/register) and the Neolane (Adobe Campaign) tracking
// server (POST /neolane/track): it records the registrations and the push opens it receives, so a
// run can read them, and answers each with 200.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TrackingHandler implements HttpHandler {

  private static final List<String> registrations = new ArrayList<>();
  private static final List<String> opens = new ArrayList<>();

  /** The bodies (JSON) of the push registrations received, oldest first. */
  public static synchronized List<String> getRegistrations() {
    return new ArrayList<>(registrations);
  }

  /** The bodies (JSON) of the push opens tracked, oldest first. */
  public static synchronized List<String> getOpens() {
    return new ArrayList<>(opens);
  }

  public static synchronized void reset() {
    registrations.clear();
    opens.clear();
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      if (!"POST".equals(exchange.getRequestMethod())) {
        send(exchange, 405, "Method not allowed");
        return;
      }
      String body = read(exchange);
      if (path.endsWith("/push/register")) {
        record(registrations, body);
        System.out.println("stand-in push registrar: " + body);
      } else if (path.endsWith("/neolane/track")) {
        record(opens, body);
        System.out.println("stand-in campaign tracker: " + body);
      } else {
        send(exchange, 404, "Not found: " + path);
        return;
      }
      send(exchange, 200, "{\"status\":\"ok\"}");
    } finally {
      exchange.close();
    }
  }

  private static synchronized void record(List<String> list, String body) {
    list.add(body);
  }

  private static String read(HttpExchange exchange) throws IOException {
    try (InputStream in = exchange.getRequestBody()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  private static void send(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
