/*
 * Stand-in for the servers the app talks to (jurisdiction service, sign-in server, update config,
 * push registrar and campaign tracking), which do not exist here. It listens on this machine only;
 * the app reaches it through config.ServerConfig.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class StandInServer {

  private StandInServer() {
  }

  /** Starts the stand-in on the loopback address; port 0 picks a free one. */
  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/jurisdiction", new JurisdictionHandler());
    server.createContext("/pin/", new SignInHandler());
    server.createContext("/update/", new UpdateConfigHandler());
    TrackingHandler tracking = new TrackingHandler();
    server.createContext("/push/", tracking);
    server.createContext("/neolane/", tracking);
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
    System.out.println("stand-in server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
  }
}
