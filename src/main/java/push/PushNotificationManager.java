package push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.URLUtil;

import com.dalribex.common.preferences.PushPreferences;
import com.dalribex.data.service.FirebaseRegistrationIntentService;
import com.dalribex.wrapper.WrapperFragment;
import com.google.firebase.messaging.FirebaseMessaging;
import com.urbanairship.UAirship;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import navigation.WrapperCallbacks;

import notification.NotificationHelper;

import settings.FingerprintSettings;

/**
 * The wrapper's side of push: fetching the push token for the web app, registering it with the
 * push registrar, and the state of a launch from an opened push notification.
 */
public class PushNotificationManager {

  /** The page the app was opened on from a push notification. */
  public static String targetUrl;

  /** 20 once the user went back from {@link #targetUrl}; 0 while the push's page is still open. */
  public static int backResultCode;

  /** Whether the page's native results (requests 1 and 4) are also forwarded to the push launch. */
  public static boolean jsResultsEnabled;

  /** Whether the push token changed since it was last handed on, so the session is broadcast again. */
  public static boolean tokenChanged;

  public static final int RESULT_BACK_FROM_TARGET = 20;
  /**
   * A single thread runs the background registrations one at a time, in order.
   */
  private static final Executor background = Executors.newSingleThreadExecutor();

  private final Context context;
  private final PushPreferences pushPreferences;

  @Inject
  public PushNotificationManager(Context context, PushPreferences pushPreferences) {
    this.context = context;
    this.pushPreferences = pushPreferences;
  }

  /**
   * Fetches the device's push token and hands it to the activity that hosts the fragment (null
   * when fetching failed).
   *
   * @param force also register the token with the push registrar again
   */
  public void register(final WrapperFragment fragment, final boolean force) {
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
      // A failed fetch hands on null instead of skipping the callback.
      String token = task.isSuccessful() ? task.getResult() : null;
      if (force && token != null) {
        startRegistration();
      }
      // The activity is read when the token arrives. A detached fragment gives null, and the token
      // is dropped.
      Activity activity = fragment.getActivity();
      if (activity instanceof WrapperCallbacks) {
        ((WrapperCallbacks) activity).onTokenReceived(token);
      }
    });
  }

  /**
   * Brings the push state up to date: the notification channel exists and the push registrar has
   * the current token.
   */
  public void syncState() {
    NotificationHelper.createChannel(context);
    startRegistration();
  }

  /**
   * Whether the activity was opened from a push notification: the intent carries a campaign push
   * (its "_mId"/"_dId" extras), or an opened push's data is waiting in {@link PushPreferences}.
   */
  public boolean isPushIntent(Intent intent) {
    if (intent == null) {
      return false;
    }
    // A null intent is never a push launch. A stored push bundle counts even without the extras.
    return intent.hasExtra("_mId") || intent.hasExtra("_dId") || pushPreferences.getPushBundle() != null;
  }

  /**
   * Takes a push value for the wrapper: a web address is the page the app was opened on from a
   * push (it becomes {@link #targetUrl} and the page's results are forwarded); anything else is the
   * device's push token, which is registered again when it changed and handed to the web app.
   */
  public void handlePush(WrapperFragment fragment, String value) {
    if (value == null || value.isEmpty()) {
      return;
    }

    // Only http and https addresses count as the push's page; anything else is taken as a token.
    if (URLUtil.isNetworkUrl(value)) {
      targetUrl = value;
      // A new push page resets the back state and turns result forwarding on.
      backResultCode = 0;
      jsResultsEnabled = true;
      return;
    }

    // Registration restarts only when the token differs from the stored one, but the token is
    // always sent to the web app.
    if (!value.equals(pushPreferences.getLastToken())) {
      pushPreferences.setLastToken(value);
      tokenChanged = true;
      startRegistration();
    }
    fragment.getJsBridge().sendList(Collections.singletonList(value));
  }

  /**
   * Takes the page's native results during a push launch: unless the user already went back from
   * the push's page, the push registration is renewed for the customer now signed in.
   */
  public void forwardResults(List<?> results) {
    // Forwarding happens once: it is turned off before any early return.
    jsResultsEnabled = false;
    if (results == null || results.isEmpty() || backResultCode == RESULT_BACK_FROM_TARGET) {
      return;
    }

    // These values are read on the calling thread; only the registration runs on the background
    // thread.
    Long customerId = FingerprintSettings.getCustomerId();
    UAirship airship = UAirship.shared();
    String appKey = airship.getAirshipConfigOptions().appKey;
    String channelId = airship.getPushManager().getChannelId();

    // A null customer id registers without one. A failed token fetch registers nothing.
    FirebaseMessaging.getInstance().getToken().addOnSuccessListener(background, token ->
        PushRegistrar.register(appKey, context.getPackageName(), token,
            customerId == null ? null : String.valueOf(customerId), channelId));
  }

  private void startRegistration() {
    // The service performs the registration with the current token.
    context.startService(new Intent(context, FirebaseRegistrationIntentService.class));
  }
}
