/*
 * Feeds push messages into the app the way the platform delivers them: as intents started on
 * FcmMessagingService or FirebaseRegistrationIntentService. The tests then inspect the shadow
 * NotificationManager and shared preferences, and deliver is reused by PushOpenedTest. A sports
 * push with a TYPE code is expected to yield a summary at its notification id plus 1000 and a
 * group notification at a fixed channel id. A plain alert goes to the default handler, and
 * payloads without displayable text post nothing. Registrations are read from the tracking
 * handler, which is reset before each test.
 */
package push;

import com.dalribex.AppStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.dalribex.data.service.FcmMessagingService;
import com.dalribex.data.service.FirebaseRegistrationIntentService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.urbanairship.AirshipReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

import notification.NotificationHelper;
import standin.TrackingHandler;

/**
 * Pushes reach the app through its services and receiver as Android delivers them.
 */
@RunWith(RobolectricTestRunner.class)
public class PushDeliveryTest {

  private HttpServer server;
  private Application app;
  /**
   * Fetched once per test in setUp; its shadow records posted notifications by id.
   */
  private NotificationManager notificationManager;

  @Before
  public void setUp() throws Exception {
    server = AppStart.startServers();
    TrackingHandler.reset();
    app = RuntimeEnvironment.getApplication();
    notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  @After
  public void tearDown() {
    AppStart.stopServers(server);
  }

  /** Delivers an FCM message to the app's messaging service as the platform does. */
  static void deliver(Map<String, String> data) {
    // Each map entry becomes a string extra on a messaging-event intent, and startCommand hands
    // that intent to a freshly created service.
    Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
    for (Map.Entry<String, String> entry : data.entrySet()) {
      intent.putExtra(entry.getKey(), entry.getValue());
    }
    Robolectric.buildService(FcmMessagingService.class, intent).create().startCommand(0, 1);
  }

  private ShadowNotificationManager notifications() {
    return shadowOf(notificationManager);
  }

  private static String text(Notification notification) {
    // String.valueOf turns missing text into the string null, so a failed comparison shows a
    // readable value instead of throwing NullPointerException.
    return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
  }

  @Test
  public void adobePayloadWithoutMessageIsNotShown() throws Exception {
    // Message and delivery ids without _msg text: nothing is posted, not even by the default
    // handler for the alert.
    Map<String, String> data = new HashMap<>();
    data.put("_mId", "12");
    data.put("_dId", "delivery-1");
    data.put("alert", "Not for the default handler");

    deliver(data);
    AppStart.settle();

    assertEquals(0, notifications().size());
  }

  @Test
  public void supportedSportsPushPostsNotificationAndSummaryWithBuilderText() throws Exception {
    Map<String, String> data = new HashMap<>();
    data.put("TYPE", "FSC");
    data.put("FMIN", "67");
    data.put("FRN1", "Arsenal");
    data.put("FRS1", "2");
    data.put("FRN2", "Chelsea");
    data.put("FRS2", "1");
    // The summary id is the message's notification id plus 1000, so an id of 5 gives 1005; it is
    // computed before delivery so the wait can poll for it.
    int summaryId = NotificationHelper.notificationId(new RemoteMessage(data)) + 1000;

    deliver(data);
    AppStart.waitFor(() -> notifications().getNotification(summaryId) != null);

    Notification group = notifications().getNotification(NotificationHelper.CHANNEL_NOTIFICATION_ID);
    Notification summary = notifications().getNotification(summaryId);
    assertNotNull(group);
    assertNotNull(summary);
    // The FSC text combines minute, team names and scores; the group copies it and carries the
    // group-summary flag, while the summary carries the shared group key.
    assertEquals("Goal! 67': Arsenal 2 - 1 Chelsea", text(summary));
    assertEquals("Goal! 67': Arsenal 2 - 1 Chelsea", text(group));
    assertEquals("Football goal", String.valueOf(summary.extras.getCharSequence(Notification.EXTRA_TITLE)));
    assertTrue((group.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
    assertEquals(NotificationHelper.GROUP_KEY, summary.getGroup());

    // The summary's content intent is a notification-opened broadcast carrying the original push
    // data as a bundle extra.
    Intent opened = shadowOf(summary.contentIntent).getSavedIntent();
    assertEquals(AirshipReceiver.ACTION_NOTIFICATION_OPENED, opened.getAction());
    assertEquals("Arsenal", opened.getBundleExtra(AirshipReceiver.EXTRA_PUSH_MESSAGE).getString("FRN1"));
  }

  @Test
  public void secondSportsPushAddsOnlyItsSummary() throws Exception {
    Map<String, String> first = new HashMap<>();
    first.put("TYPE", "TKO");
    first.put("TRN1", "Nadal");
    first.put("TRN2", "Federer");
    Map<String, String> second = new HashMap<>();
    second.put("TYPE", "SACO");
    second.put("MN", "Match Odds");
    second.put("CCY", "GBP");
    second.put("AMT", "12.50");
    int firstId = NotificationHelper.notificationId(new RemoteMessage(first)) + 1000;
    int secondId = NotificationHelper.notificationId(new RemoteMessage(second)) + 1000;

    deliver(first);
    AppStart.waitFor(() -> notifications().getNotification(firstId) != null);
    deliver(second);
    AppStart.waitFor(() -> notifications().getNotification(secondId) != null);

    // Two pushes give three notifications: one summary each, plus a single group at the channel id
    // that keeps the first push's text.
    assertEquals("Match started: Nadal v Federer", text(notifications().getNotification(firstId)));
    assertEquals("Auto cash out on Match Odds: GBP 12.50", text(notifications().getNotification(secondId)));
    assertEquals("Match started: Nadal v Federer",
        text(notifications().getNotification(NotificationHelper.CHANNEL_NOTIFICATION_ID)));
    assertEquals(3, notifications().size());
  }

  @Test
  public void unsupportedPushGoesToTheDefaultHandler() throws Exception {
    Map<String, String> data = new HashMap<>();
    data.put("alert", "Cheltenham starts tomorrow");
    // Without TYPE the default handler posts at the plain notification id, with no 1000 offset,
    // and no group is created.
    int id = NotificationHelper.notificationId(new RemoteMessage(data));

    deliver(data);
    AppStart.waitFor(() -> notifications().getNotification(id) != null);

    assertEquals("Cheltenham starts tomorrow", text(notifications().getNotification(id)));
    assertNull(notifications().getNotification(NotificationHelper.CHANNEL_NOTIFICATION_ID));
  }

  @Test
  public void dataOnlyPushShowsNothing() throws Exception {
    Map<String, String> data = new HashMap<>();
    // A data-only payload with neither alert nor message text posts nothing.
    data.put("refresh", "true");

    deliver(data);
    AppStart.settle();

    assertEquals(0, notifications().size());
  }

  @Test
  public void newTokenIsStored() throws Exception {
    // A new-token intent stores the token under push_token in login_session and, separately, as
    // afUninstallToken in a second preferences file; each write is awaited on its own.
    Intent intent = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
        .putExtra(FirebaseMessagingService.EXTRA_TOKEN, "token-123");
    Robolectric.buildService(FcmMessagingService.class, intent).create().startCommand(0, 1);
    AppStart.waitFor(() -> "token-123".equals(app.getSharedPreferences("login_session", Context.MODE_PRIVATE)
        .getString("push_token", null)));

    assertEquals("token-123",
        app.getSharedPreferences("login_session", Context.MODE_PRIVATE).getString("push_token", null));
    AppStart.waitFor(() -> String.valueOf(app.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).getAll()).contains("token-123"));
    assertEquals("token-123", app.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).getString("afUninstallToken", null));
  }

  @Test
  public void registrationServiceRegistersTheToken() throws Exception {
    // The token is read from FirebaseMessaging first, so the single registration the service posts
    // can be matched against it along with the configured app id.
    String token = FirebaseMessaging.getInstance().getToken().getResult();
    Robolectric.buildService(FirebaseRegistrationIntentService.class,
        new Intent(app, FirebaseRegistrationIntentService.class)).create().startCommand(0, 1);
    AppStart.waitFor(() -> !TrackingHandler.getRegistrations().isEmpty());

    assertEquals(1, TrackingHandler.getRegistrations().size());
    String registration = TrackingHandler.getRegistrations().get(0);
    assertTrue(registration, registration.contains("\"token\":\"" + token + "\""));
    assertTrue(registration, registration.contains("\"appId\":\"YOUR_APP_ID\""));
  }

  @Test
  public void pushTypes() {
    // The payload check needs a non-null first value and a numeric second one. resolve maps a
    // known type code such as hrfr to its label and returns an unknown code unchanged.
    assertTrue(PushTypeResolver.INSTANCE.isAdobePayload("d", "7"));
    assertFalse(PushTypeResolver.INSTANCE.isAdobePayload(null, "7"));
    assertFalse(PushTypeResolver.INSTANCE.isAdobePayload("d", "x"));
    assertEquals("Horse race result", PushTypeResolver.INSTANCE.resolve("hrfr", app));
    assertEquals("XYZ", PushTypeResolver.INSTANCE.resolve("XYZ", app));
  }
}
