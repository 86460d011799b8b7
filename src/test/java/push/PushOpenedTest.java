/*
 * Follows pushes past delivery to what opening them does. Each test posts a payload through
 * PushDeliveryTest.deliver, then opens the notification by reading the saved intent of its content
 * PendingIntent or by sending it. It builds MainActivity from the resulting intent, marks the web
 * app ready, and checks the navigation and the opens recorded by the tracking handler. Campaign
 * pushes carry _mId, _dId, uri and linkType; sports pushes carry a TYPE code; Airship pushes carry
 * an actions JSON. The last two tests drive PushNotificationManager directly, with static fields
 * read back for token registration and results forwarding.
 */
package push;

import com.dalribex.AppStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.dalribex.common.preferences.PushPreferences;
import com.dalribex.data.service.FirebaseRegistrationIntentService;
import com.dalribex.ui.MainActivity;
import com.dalribex.wrapper.WrapperFragment;
import com.dalribex.wrapper.js.NativeApi;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import network.NetworkUtils;

import notification.NotificationHelper;
import standin.TrackingHandler;

/**
 * A push notification opened from the shade reaches MainActivity and does its action.
 */
@RunWith(RobolectricTestRunner.class)
public class PushOpenedTest {

  private HttpServer server;
  private Application app;

  @Before
  public void setUp() throws Exception {
    server = AppStart.startServers();
    TrackingHandler.reset();
    app = RuntimeEnvironment.getApplication();
  }

  @After
  public void tearDown() {
    // Unregisters only when a test left the network listener registered.
    if (NetworkUtils.isRegistered()) {
      NetworkUtils.unregister();
    }
    AppStart.stopServers(server);
  }

  /**
   * Delivers the data, waits for a notification with the given id and returns it: campaigns post
   * at their _mId, sports summaries at the notification id plus 1000.
   */
  private Notification post(Map<String, String> data, int id) throws InterruptedException {
    PushDeliveryTest.deliver(data);
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    AppStart.waitFor(() -> shadowOf(manager).getNotification(id) != null);
    Notification notification = shadowOf(manager).getNotification(id);
    assertNotNull(notification);
    return notification;
  }

  /**
   * Settles the launch, reports the page ready through NativeApi and settles again; the push tests
   * check navigation and scripts only after this point.
   */
  private static WebView webAppReady(MainActivity activity) throws InterruptedException {
    AppStart.settle();
    WrapperFragment wrapper = (WrapperFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_WRAPPER_FRAGMENT");
    WebView webView = wrapper.getWebView();
    ((NativeApi) shadowOf(webView).getJavascriptInterface(WrapperFragment.NATIVE_API)).setWebAppReady();
    AppStart.settle();
    return webView;
  }

  @Test
  public void openedCampaignNotificationNavigatesAndIsTracked() throws Exception {
    Map<String, String> data = new LinkedHashMap<>();
    data.put("_mId", "4711");
    data.put("_dId", "delivery-9");
    data.put("_msg", "Your free bet is waiting");
    data.put("title", "Free bet");
    data.put("uri", "https://www.sportsbook.com/promotions");
    data.put("linkType", "internal");
    // A campaign is posted at its _mId, 4711 here, with _msg as its text and title as its title.
    Notification notification = post(data, 4711);
    assertEquals("Your free bet is waiting", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
    assertEquals("Free bet", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));

    // The content intent targets MainActivity directly with the push extras, so the activity can
    // be built from it without sending it.
    Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals("delivery-9", opened.getStringExtra("_dId"));
    assertEquals("internal", opened.getStringExtra("linkType"));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
    WebView webView = webAppReady(activity);
    // The open is awaited, then its JSON must hold messageId as a number and deliveryId as a
    // string.
    AppStart.waitFor(() -> !TrackingHandler.getOpens().isEmpty());

    assertEquals("https://www.sportsbook.com/promotions", shadowOf(webView).getLastLoadedUrl());
    assertEquals(1, TrackingHandler.getOpens().size());
    assertTrue(TrackingHandler.getOpens().get(0), TrackingHandler.getOpens().get(0).contains("\"messageId\":4711"));
    assertTrue(TrackingHandler.getOpens().get(0).contains("\"deliveryId\":\"delivery-9\""));
  }

  @Test
  public void openedSportsNotificationGoesToTheWebApp() throws Exception {
    Map<String, String> data = new LinkedHashMap<>();
    data.put("TYPE", "FKO");
    data.put("FRN1", "Leeds");
    data.put("FRN2", "Everton");
    Notification summary = post(data, NotificationHelper.notificationId(new RemoteMessage(data)) + 1000);

    // Sports summaries go through a broadcast instead. Sending the PendingIntent and idling the
    // main looper runs the receiver, which stores the push bundle in PushPreferences and starts
    // MainActivity with FLAG_ACTIVITY_NEW_TASK, needed when starting from a non-activity context.
    summary.contentIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    Bundle stored = new PushPreferences(app).getPushBundle();
    assertNotNull(stored);
    assertEquals("Leeds", stored.getString("FRN1"));
    assertEquals("FKO", stored.getString("TYPE"));
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
    WebView webView = webAppReady(activity);

    // Once the page is ready, the stored sports push reaches it in an onLink script that includes
    // its data.
    String script = shadowOf(webView).getLastEvaluatedJavascript();
    assertNotNull(script);
    assertTrue(script, script.contains("onLink") && script.contains("Leeds"));
  }

  /**
   * Posts campaign 77 with the given link type and uri, opens it in MainActivity, readies the page
   * and waits until the open is tracked.
   */
  private MainActivity openCampaign(String linkType, String uri) throws Exception {
    Map<String, String> data = new LinkedHashMap<>();
    data.put("_mId", "77");
    data.put("_dId", "delivery-77");
    data.put("_msg", "Open me");
    data.put("uri", uri);
    data.put("linkType", linkType);
    Notification notification = post(data, 77);
    Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
    webAppReady(activity);
    AppStart.waitFor(() -> !TrackingHandler.getOpens().isEmpty());
    return activity;
  }

  @Test
  public void openedExternalCampaignNotificationOpensTheBrowser() throws Exception {
    MainActivity activity = openCampaign("external", "https://www.example.com/news");

    // External links leave the app as a VIEW intent for the uri and are still tracked once.
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertNotNull(browser);
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(Uri.parse("https://www.example.com/news"), browser.getData());
    assertEquals(1, TrackingHandler.getOpens().size());
  }

  @Test
  public void openedGameCampaignNotificationOpensTheGameAfterADelay() throws Exception {
    MainActivity activity = openCampaign("game", "https://games.sportsbook.com/launch/starburst");
    // Game links open the overlay only after a delay: it is absent at first and appears once the
    // main looper has advanced one second.
    assertNull(activity.getSupportFragmentManager().findFragmentByTag("TAG_OVERLAY_FRAGMENT"));

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    AppStart.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("TAG_OVERLAY_FRAGMENT") != null);

    assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("TAG_OVERLAY_FRAGMENT"));
    assertEquals(1, TrackingHandler.getOpens().size());
  }

  @Test
  public void openedDeepLinkCampaignNotificationGoesToTheWebApp() throws Exception {
    MainActivity activity = openCampaign("deeplink", "sportsbook://football/live");
    WrapperFragment wrapper = (WrapperFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_WRAPPER_FRAGMENT");

    // Deep links reach the page through onLink, carrying the path and the delivery id.
    String script = shadowOf(wrapper.getWebView()).getLastEvaluatedJavascript();
    assertTrue(script, script.contains("onLink") && script.contains("football") && script.contains("delivery-77"));
    assertEquals(1, TrackingHandler.getOpens().size());
  }

  @Test
  public void openedNotificationWithoutAMessageIdNavigatesUntracked() throws Exception {
    // Without _mId the uri is still loaded, but no open is tracked.
    Intent opened = new Intent(app, MainActivity.class)
        .putExtra("_dId", "delivery-5")
        .putExtra("uri", "https://www.sportsbook.com/promotions")
        .putExtra("linkType", "internal");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
    WebView webView = webAppReady(activity);

    assertEquals("https://www.sportsbook.com/promotions", shadowOf(webView).getLastLoadedUrl());
    assertTrue(TrackingHandler.getOpens().isEmpty());
  }

  @Test
  public void pushOpenUrlActionOpensTheBrowser() throws Exception {
    Map<String, String> data = new LinkedHashMap<>();
    data.put("alert", "Read the preview");
    // An actions JSON with ^u makes opening launch a VIEW intent for that URL once the page is
    // ready.
    data.put("com.urbanairship.actions", "{\"^u\":\"https://www.example.com/preview\"}");
    Notification notification = post(data, NotificationHelper.notificationId(new RemoteMessage(data)));

    notification.contentIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(app).getNextStartedActivity();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
    webAppReady(activity);

    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertNotNull(browser);
    assertEquals(Uri.parse("https://www.example.com/preview"), browser.getData());
  }

  @Test
  public void pushDeepLinkActionGoesToTheWebApp() throws Exception {
    Map<String, String> data = new LinkedHashMap<>();
    data.put("alert", "Your bet settled");
    // With ^d the link goes to the page through onLink together with the alert text, and no
    // activity is started.
    data.put("com.urbanairship.actions", "{\"^d\":\"sportsbook://mybets\"}");
    Notification notification = post(data, NotificationHelper.notificationId(new RemoteMessage(data)));

    notification.contentIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    WebView webView = webAppReady(activity);

    String script = shadowOf(webView).getLastEvaluatedJavascript();
    assertTrue(script, script.contains("onLink") && script.contains("mybets") && script.contains("Your bet settled"));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void registeredTokenGoesToTheWebAppAndTheRegistrar() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView webView = webAppReady(activity);
    WrapperFragment wrapper = (WrapperFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_WRAPPER_FRAGMENT");
    String token = FirebaseMessaging.getInstance().getToken().getResult();
    PushNotificationManager manager = new PushNotificationManager(app, new PushPreferences(app));
    // tokenChanged is static and is cleared first, so the assertion below shows that register set
    // it.
    PushNotificationManager.tokenChanged = false;

    // register sends the token to the page in an onNativeResult script, starts the registration
    // service and stores the token under push_token.
    manager.register(wrapper, false);
    AppStart.settle();

    String script = shadowOf(webView).getLastEvaluatedJavascript();
    assertTrue(script, script.contains("onNativeResult") && script.contains(token));
    assertTrue(PushNotificationManager.tokenChanged);
    Intent service = shadowOf(app).getNextStartedService();
    assertEquals(FirebaseRegistrationIntentService.class.getName(), service.getComponent().getClassName());
    assertEquals(token, app.getSharedPreferences("login_session", Context.MODE_PRIVATE).getString("push_token", null));
  }

  @Test
  public void resultsOnThePushPageRenewTheRegistration() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WrapperFragment wrapper = (WrapperFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_WRAPPER_FRAGMENT");
    PushNotificationManager manager = new PushNotificationManager(app, new PushPreferences(app));

    // handlePush records the target URL and enables JavaScript results in static fields;
    // forwardResults with true then leads to exactly one registration carrying the configured app
    // id.
    manager.handlePush(wrapper, "https://www.sportsbook.com/football");
    assertEquals("https://www.sportsbook.com/football", PushNotificationManager.targetUrl);
    assertTrue(PushNotificationManager.jsResultsEnabled);

    manager.forwardResults(Collections.singletonList(true));
    AppStart.waitFor(() -> !TrackingHandler.getRegistrations().isEmpty());

    assertEquals(1, TrackingHandler.getRegistrations().size());
    assertTrue(TrackingHandler.getRegistrations().get(0).contains("\"appId\":\"sportsbook-airship-key\""));
  }
}
