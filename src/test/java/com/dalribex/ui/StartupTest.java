/*
 * Boots the app under Robolectric against local HTTP servers and checks its launch state:
 * MainActivity holds the wrapper fragment under its tag, still hidden, along with the connection
 * snackbar view. The analytics tracker log must also show a screen event for MainActivity and a
 * session event. Teardown closes the app before stopping the servers.
 */
package com.dalribex.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import androidx.fragment.app.Fragment;

import com.dalribex.AppStart;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

  private HttpServer server;

  @Before
  public void start() throws Exception {
    server = AppStart.startServers();
  }

  @After
  public void close() {
    AppStart.close();
    AppStart.stopServers(server);
  }

  @Test
  public void launcherOpensMainActivityWithHiddenWrapperAndAnalytics() throws Exception {
    MainActivity activity = AppStart.launch();

    Fragment wrapper = activity.getSupportFragmentManager().findFragmentByTag("TAG_WRAPPER_FRAGMENT");
    assertNotNull(wrapper);
    // The wrapper starts hidden; WrapperScreenTest shows it becomes visible only once the page
    // calls setWebAppReady.
    assertTrue(wrapper.isHidden());
    assertNotNull(activity.findViewById(com.betfair.sportsbook.R.id.custom_snackbar_internet_connection));
    assertTrue(ShadowLog.getLogsForTag("AnalyticsTracker").stream()
        .anyMatch(item -> item.msg.startsWith("screen | MainActivity")));
    assertTrue(ShadowLog.getLogsForTag("AnalyticsTracker").stream()
        .anyMatch(item -> item.msg.startsWith("session")));
  }
}
