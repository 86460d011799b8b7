/*
 * Robolectric tests of how the app's broadcast receivers react. A token synced from the page
 * through the JavaScript bridge must reach the stored session and the wrapper cookie. Token
 * broadcasts sent before any activity exists must leave the last token in the cookie. A
 * package-replaced broadcast must open the startup screen. The servers started in start are
 * stopped in close after each test.
 */
package com.dalribex.data.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import org.robolectric.RuntimeEnvironment;

import com.dalribex.AppStart;
import com.dalribex.ui.MainActivity;
import com.dalribex.ui.StartupActivity;
import com.dalribex.wrapper.WrapperFragment;
import com.dalribex.wrapper.js.NativeApi;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pc.BaseApplication;

@RunWith(RobolectricTestRunner.class)
public class BroadcastReceiversTest {

  private HttpServer server;

  @Before
  public void start() throws Exception {
    // Kept in a field so that close can pass the same server to stopServers.
    server = AppStart.startServers();
  }

  @After
  public void close() {
    // The app is closed first, then the server it talked to is stopped.
    AppStart.close();
    AppStart.stopServers(server);
  }

  @Test
  public void tokenChangedFromMainActivityReachesSingleSignOnReceiver() throws Exception {
    MainActivity activity = AppStart.launch();
    AppStart.settle();
    BaseApplication app = (BaseApplication) activity.getApplication();
    // Seeds an old token, so the first assertion can only pass if the page's sync replaced it.
    app.getComponent().getLoginSessionHelper().setToken("old-token");
    String wrapperUrl = app.getComponent().getLoginSessionHelper().getLaunchUrl();
    WrapperFragment wrapper = (WrapperFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_WRAPPER_FRAGMENT");
    NativeApi api = (NativeApi) shadowOf(wrapper.getWebView()).getJavascriptInterface("NativeApi");

    // The page pushes a new token through the bridge. Marking the page ready and idling the main
    // looper lets the queued work run before the checks.
    api.syncUserData("{\"sessionToken\":\"new-token\",\"customerId\":7}");
    api.setWebAppReady();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals("new-token", app.getComponent().getLoginSessionHelper().getToken());
    // The cookie is looked up for the launch URL read before the sync, so the new token must be
    // set for that URL.
    assertTrue(CookieManager.getInstance().getCookie(wrapperUrl).contains("ssoid=new-token"));
  }

  @Test
  public void tokensBeforeTheFirstStartAreStoredAndTheWrapperLoadsWithTheLast() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Both tokens are broadcast before MainActivity exists. The looper idles after each one so
    // they arrive in order, and the check expects the last one, pre-2, to win.
    for (String token : new String[] {"pre-1", "pre-2"}) {
      app.sendBroadcast(new Intent("com.dalribex.release.action.TOKEN_CHANGED")
          .putExtra("EXTRA_SESSION_TOKEN", token).putExtra("USER_LOGIN_STATE", true));
      shadowOf(Looper.getMainLooper()).idle();
    }

    MainActivity activity = AppStart.launch();
    AppStart.settle();
    String wrapperUrl = ((BaseApplication) activity.getApplication()).getComponent().getLoginSessionHelper().getLaunchUrl();
    assertTrue(CookieManager.getInstance().getCookie(wrapperUrl).contains("ssoid=pre-2"));
  }

  @Test
  public void packageReplacedStartsStartupActivityAndOtherActionsDoNothing() {
    Application app = RuntimeEnvironment.getApplication();

    // Calls onReceive directly with an unrelated action to check that nothing is started.
    new PackageUpdateReceiver().onReceive(app, new Intent(Intent.ACTION_BATTERY_LOW));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).getNextStartedActivity());

    // Sent through the application rather than called directly, so this also checks that the
    // receiver is registered for the action.
    app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(StartupActivity.class.getName(), started.getComponent().getClassName());
    // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity context, so
    // that bit is checked.
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }
}
