package com.dalribex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalribex.ui.MainActivity;
import com.dalribex.ui.StartupActivity;
import com.dalribex.wrapper.WrapperFragment;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

/**
 * Starts the app under Robolectric the way Android starts it and prints what is on the screen
 * (README: the start command). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  /**
   * Static so close() can end the last main screen that launch() opened.
   */
  private static ActivityController<MainActivity> main;

  /** Launches StartupActivity with the launcher intent and follows it to the activity it opens. */
  public static MainActivity launch() throws InterruptedException {
    // The package is named explicitly so the intent resolves the way the launcher's intent does.
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("com.betfair.sportsbook", StartupActivity.class.getName());
    StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, launcher).setup().get();
    Intent next = null;
    // Up to 600 rounds of 25 ms, about 15 seconds, for the startup screen to open the next
    // activity.
    for (int i = 0; i < 600 && next == null; i++) {
      // idle runs the tasks posted to the main thread. The sleep gives background threads time to
      // post more.
      shadowOf(Looper.getMainLooper()).idle();
      next = shadowOf(startup).getNextStartedActivity();
      if (next == null) {
        Thread.sleep(25);
      }
    }
    if (next == null) {
      throw new AssertionError("StartupActivity opened no activity");
    }
    // The started intent is used as it is, so MainActivity sees the same extras and flags.
    main = Robolectric.buildActivity(MainActivity.class, next).setup();
    return main.get();
  }

  /** Leaves the main screen as Android does when the app goes away, so no receiver outlives the test. */
  public static void close() {
    if (main != null) {
      // Going through the whole lifecycle lets the activity unregister what it registered.
      main.pause().stop().destroy();
      main = null;
    }
  }

  /** Lets the app's background calls finish and their results reach the main thread. */
  public static void settle() throws InterruptedException {
    // The update check and then the jurisdiction call end either in the update screen or in the
    // wrapper's URL.
    waitFor(() -> main == null || main.get().getSupportFragmentManager().findFragmentByTag("TAG_UPDATE_FRAGMENT") != null
        || shadowOf(((WrapperFragment) main.get().getSupportFragmentManager().findFragmentByTag("TAG_WRAPPER_FRAGMENT"))
            .getWebView()).getLastLoadedUrl() != null);
    // About one more second (40 × 25 ms) for results posted after the condition held.
    for (int i = 0; i < 40; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(25);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Starts the stand-in servers on a free loopback port and points the app at them. */
  public static HttpServer startServers() throws IOException {
    // Port 0 lets the system pick a free port.
    HttpServer server = StandInServer.start(0);
    // Ends with a slash because the app appends paths such as "push/register" straight onto it.
    System.setProperty("sportsbook.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    return server;
  }

  public static void stopServers(HttpServer server) {
    server.stop(0);
    // Cleared so later runs fall back to the app's own server setting.
    System.clearProperty("sportsbook.server");
  }

  /** Turns the device's connection on or off, as Android reports it to the app. */
  public static void setConnected(Context context, boolean connected) {
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A null active network is how Android reports being offline.
    shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    // Receivers only notice the change through this broadcast. The 300 ms idle also runs tasks
    // they delay.
    context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
  }

  /** Runs the main thread until the condition holds, for ten seconds at most. */
  public static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // At most 500 × 20 ms, that is 10 seconds. A timeout does not fail; the caller sees the state
    // as it is.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void start() throws Exception {
    HttpServer server = startServers();
    try {
      MainActivity activity = launch();
      settle();
      System.out.println("activity: " + activity.getClass().getName());
      printViews(activity.getWindow().getDecorView(), "  ");
      WrapperFragment wrapper = (WrapperFragment) activity.getSupportFragmentManager()
          .findFragmentByTag("TAG_WRAPPER_FRAGMENT");
      System.out.println("wrapper fragment: " + (wrapper == null ? "none" : wrapper.isHidden() ? "hidden" : "shown"));
      WebView webView = wrapper == null ? null : wrapper.getWebView();
      System.out.println("webview url: " + (webView == null ? null : shadowOf(webView).getLastLoadedUrl()));
    } finally {
      // Runs even when launch fails, so the port and the system property are always released.
      close();
      stopServers(server);
    }
  }

  private static void printViews(View view, String indent) {
    // Invisible and gone views are skipped, together with their children.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    String id = "";
    try {
      // Ids made at run time have no resource name, and the lookup throws for them.
      id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
    } catch (RuntimeException unnamed) {
      // an id made at run time has no name
    }
    System.out.println(indent + view.getClass().getSimpleName() + id);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        printViews(group.getChildAt(i), indent + "  ");
      }
    }
  }
}
