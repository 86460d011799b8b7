/*
 * Robolectric tests of the connection banner on MainActivity. Before each test the app is
 * launched, the page reports itself ready through the JavaScript bridge, and the banner view is
 * found. Each test then toggles connectivity through AppStart and checks the banner text, the
 * retry button, the window background colour and the WebView's alpha.
 */
package com.dalribex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.betfair.sportsbook.R;
import com.dalribex.AppStart;
import com.dalribex.wrapper.WrapperFragment;
import com.dalribex.wrapper.js.NativeApi;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

  private MainActivity activity;
  private WebView webView;
  private View bar;
  private HttpServer server;

  @Before
  public void startWithPageReady() throws Exception {
    server = AppStart.startServers();
    activity = AppStart.launch();
    AppStart.settle();
    WrapperFragment wrapper = (WrapperFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_WRAPPER_FRAGMENT");
    webView = wrapper.getWebView();
    ((NativeApi) shadowOf(webView).getJavascriptInterface("NativeApi")).setWebAppReady();
    shadowOf(Looper.getMainLooper()).idle();
    bar = activity.findViewById(R.id.custom_snackbar_internet_connection);
  }

  private int windowColor() {
    // Assumes the decor background is a ColorDrawable; any other drawable fails the cast.
    return ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
  }

  private String barText() {
    return ((TextView) bar.findViewById(R.id.textInternetConnection)).getText().toString();
  }

  @After
  public void close() {
    AppStart.close();
    AppStart.stopServers(server);
  }

  @Test
  public void lostThenRestoredConnectionShowsBarAndDimsWrapper() {
    // No idling follows, so going offline must update the banner, background and alpha at once.
    AppStart.setConnected(activity, false);

    assertEquals(View.VISIBLE, bar.getVisibility());
    assertEquals(activity.getString(R.string.internet_connection_lost_msg), barText());
    assertEquals(View.VISIBLE, bar.findViewById(R.id.buttonRetryConnection).getVisibility());
    assertEquals(ContextCompat.getColor(activity, R.color.background_dark), windowColor());
    // The WebView is dimmed to 0.2 alpha, compared within 0.01 to allow for float rounding.
    assertEquals(0.2f, webView.getAlpha(), 0.01f);

    AppStart.setConnected(activity, true);

    assertEquals(activity.getString(R.string.internet_connection_established_msg), barText());
    assertEquals(View.GONE, bar.findViewById(R.id.buttonRetryConnection).getVisibility());
    assertEquals(ContextCompat.getColor(activity, R.color.background), windowColor());
    assertEquals(1f, webView.getAlpha(), 0.01f);
    // The established message stays up for a short time; one second of looper time is enough for
    // the banner to hide.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(View.GONE, bar.getVisibility());
  }

  @Test
  public void retryWhileOfflineSpinsAndKeepsBar() {
    AppStart.setConnected(activity, false);
    View retry = bar.findViewById(R.id.buttonRetryConnection);

    retry.performClick();

    // A running animation on the retry button is its spin; while still offline, the banner and the
    // lost message stay.
    assertNotNull(retry.getAnimation());
    assertEquals(View.VISIBLE, bar.getVisibility());
    assertEquals(activity.getString(R.string.internet_connection_lost_msg), barText());
  }
}
