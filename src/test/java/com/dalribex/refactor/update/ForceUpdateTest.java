/*
 * Robolectric tests of the force-update screen shown at start-up. An HTTP handler serves a minimum
 * version code, and the app fetches it once on launch. When the minimum is above the installed
 * version code, the app shows the update fragment instead of loading the wrapper page. The tests
 * drive the update button through the storage permission: granted opens the download for a result,
 * and denied switches the button to the app's settings. A minimum equal to the version, or a
 * failing config call, leaves the app usable with the wrapper loaded.
 */
package com.dalribex.refactor.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import com.betfair.sportsbook.R;
import com.dalribex.AppStart;
import com.dalribex.ui.MainActivity;
import com.dalribex.wrapper.WrapperFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import standin.UpdateConfigHandler;

/** The force update, driven from MainActivity as the app starts. */
@RunWith(RobolectricTestRunner.class)
public class ForceUpdateTest {

  private HttpServer server;

  @Before
  public void setUp() throws Exception {
    // Reset before the servers start, so a minimum or failure flag left by an earlier test cannot
    // reach this launch.
    UpdateConfigHandler.reset();
    server = AppStart.startServers();
  }

  @After
  public void tearDown() {
    AppStart.close();
    AppStart.stopServers(server);
    // Reset again so this test's settings do not reach later tests that use the same handler.
    UpdateConfigHandler.reset();
  }

  private static ForceUpdateFragment updateFragment(MainActivity activity) {
    return (ForceUpdateFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_UPDATE_FRAGMENT");
  }

  private static String text(ForceUpdateFragment fragment, int id) {
    return ((TextView) fragment.requireView().findViewById(id)).getText().toString();
  }

  /** Starts the app with the served minimum version code and returns MainActivity once it has settled. */
  private static MainActivity launchWithMinimum(long minVersionCode) throws Exception {
    UpdateConfigHandler.setMinVersionCode(minVersionCode);
    MainActivity activity = AppStart.launch();
    AppStart.settle();
    // Exactly one config request per launch; a second fetch, or none, fails here.
    assertEquals(1, UpdateConfigHandler.getRequestCount());
    return activity;
  }

  /** Shows the update screen: a minimum above versionCode 1. */
  private static ForceUpdateFragment launchForcedUpdate() throws Exception {
    MainActivity activity = launchWithMinimum(5);
    ForceUpdateFragment fragment = updateFragment(activity);
    assertNotNull(fragment);
    // Checks that the fragment is resumed and shown on screen, not only added.
    assertTrue(fragment.isResumed());
    assertTrue(fragment.requireView().isShown());
    assertEquals(activity.getString(R.string.force_update_dialog_title), text(fragment, R.id.title));
    assertEquals(activity.getString(R.string.update_button), text(fragment, R.id.button));
    // the update holds the app: the wrapper URL is not loaded
    assertNull(shadowOf(wrapper(activity).getWebView()).getLastLoadedUrl());
    // clear what the start opened, so the next started activity is the one the fragment opens
    ShadowActivity shadow = shadowOf(activity);
    // Empty loops drain the queues of started intents. Each call removes one intent, so a loop
    // ends when its queue is empty.
    while (shadow.getNextStartedActivity() != null) { }
    while (shadow.getNextStartedActivityForResult() != null) { }
    return fragment;
  }

  private static WrapperFragment wrapper(MainActivity activity) {
    WrapperFragment wrapper = (WrapperFragment) activity.getSupportFragmentManager()
        .findFragmentByTag("TAG_WRAPPER_FRAGMENT");
    assertNotNull(wrapper);
    return wrapper;
  }

  private static void assertWrapperLoaded(MainActivity activity) {
    assertNotNull(shadowOf(wrapper(activity).getWebView()).getLastLoadedUrl());
  }

  @Test
  public void aboveMinimum_updateWithPermission_opensDownloadForResult() throws Exception {
    ForceUpdateFragment fragment = launchForcedUpdate();
    MainActivity activity = (MainActivity) fragment.requireActivity();

    shadowOf((Application) activity.getApplicationContext())
        .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    fragment.requireView().findViewById(R.id.button).performClick();
    AppStart.settle();

    // Clicking update with the permission granted removes the fragment.
    assertNull(updateFragment(activity));
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertNotNull(started);
    // The download is started for a result with request code 10.
    assertEquals(10, started.requestCode);
    assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
    // Only the end of the URL is checked, so the test does not depend on the server's host or
    // port.
    assertTrue(started.intent.getDataString(),
        started.intent.getDataString().endsWith("/update/sportsbook-latest.apk"));
    // The click is also recorded as an analytics log line containing "clicked".
    assertTrue(ShadowLog.getLogsForTag("AnalyticsTracker").stream().anyMatch(l -> l.msg.contains("clicked")));
  }

  @Test
  public void aboveMinimum_permissionDenied_switchesToSettings() throws Exception {
    ForceUpdateFragment fragment = launchForcedUpdate();
    MainActivity activity = (MainActivity) fragment.requireActivity();

    // No permission is granted in this test, so the click requests it instead of downloading, and
    // the fragment stays.
    fragment.requireView().findViewById(R.id.button).performClick();
    AppStart.settle();
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertNotNull(request);
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
    assertNotNull(updateFragment(activity));

    // The denial is delivered by calling the fragment's callback directly with request code 100.
    fragment.onRequestPermissionsResult(100, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_DENIED});
    AppStart.settle();
    // After a denial the button becomes settings, and the hint explains why.
    assertEquals(activity.getString(R.string.settings_button), text(fragment, R.id.button));
    assertTrue(text(fragment, R.id.bottom_hint)
        .contains(activity.getString(R.string.force_update_dialog_lower_details)));
    assertTrue(ShadowLog.getLogsForTag("AnalyticsTracker").stream().anyMatch(l -> l.msg.contains("saw")));

    fragment.requireView().findViewById(R.id.button).performClick();
    AppStart.settle();
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertNotNull(settings);
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    // The settings screen targets this app through a package: URI.
    assertEquals("package:" + activity.getPackageName(), settings.getDataString());
  }

  @Test
  public void atMinimum_noUpdateAndWrapperLoads() throws Exception {
    // A minimum equal to the installed version code does not force an update.
    MainActivity activity = launchWithMinimum(1);
    assertNull(updateFragment(activity));
    assertWrapperLoaded(activity);
  }

  @Test
  public void failedConfigCall_noUpdateAndAppUsable() throws Exception {
    // With the config call failing, the app goes on without an update instead of blocking or
    // finishing.
    UpdateConfigHandler.setFailing(true);
    MainActivity activity = AppStart.launch();
    AppStart.settle();
    assertEquals(1, UpdateConfigHandler.getRequestCount());
    assertNull(updateFragment(activity));
    assertFalse(activity.isFinishing());
    assertWrapperLoaded(activity);
  }
}
