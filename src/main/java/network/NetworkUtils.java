/*
 * Keeps one process-wide connectivity flag and at most one listener. register swaps in a fresh
 * receiver for connectivity broadcasts on the application context. Each broadcast re-reads the
 * active network through checkNow and calls the listener only when the flag flips. unregister
 * drops the receiver and the listener, but keeps the context, so checkNow still works afterwards;
 * before the first register it does nothing.
 */
package network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Follows Android's connectivity state and tells one listener when the connection is lost or restored.
 */
public final class NetworkUtils {

  private static Context context;
  private static ConnectivityListener listener;
  private static BroadcastReceiver receiver;
  /**
   * Starts true, so a first broadcast that finds no network reports a loss, while one that finds a
   * network stays silent.
   */
  private static volatile boolean connected = true;

  private NetworkUtils() {
  }

  public static synchronized void register(Context context, ConnectivityListener listener) {
    // Any earlier receiver is dropped first, so repeated calls never leave two receivers firing.
    unregister();
    // The application context is kept rather than the caller's, so this static field never holds
    // an activity.
    NetworkUtils.context = context.getApplicationContext();
    NetworkUtils.listener = listener;
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // The old value is read before checkNow overwrites it, so a broadcast that repeats the
        // current state calls nothing.
        boolean wasConnected = connected;
        checkNow();
        ConnectivityListener current = NetworkUtils.listener;
        if (current == null || wasConnected == connected) {
          return;
        }
        if (connected) {
          current.onConnectionRestored();
        } else {
          current.onConnectionLost();
        }
      }
    };
    NetworkUtils.context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  public static synchronized void unregister() {
    if (receiver != null) {
      context.unregisterReceiver(receiver);
    }
    receiver = null;
    listener = null;
  }

  public static synchronized boolean isRegistered() {
    return receiver != null;
  }

  /** Reads the current state of the connection. */
  public static void checkNow() {
    if (context == null) {
      return;
    }
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
    connected = info != null && info.isConnected();
  }

  public static boolean isConnected() {
    return connected;
  }

  /**
   * Told when the connection goes or comes back.
   */
  public interface ConnectivityListener {

    void onConnectionLost();

    void onConnectionRestored();
  }
}
