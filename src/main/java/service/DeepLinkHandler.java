package service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalribex.common.preferences.PushPreferences;
import com.urbanairship.push.PushMessage;

import org.json.JSONException;
import org.json.JSONObject;

import javax.inject.Inject;

import mg.ErrorLogger;

/**
 * Hands opened push notifications to the screen once its web app is ready: a campaign notification
 * (its intent extras carry "_mId"/"_dId", the link under "uri" and the link type under "linkType")
 * goes to {@link DeepLinkListener#onNotificationOpened}; a stored Urban Airship push bundle goes to
 * {@link DeepLinkListener#onPushAction} once for each of its "^d"/"^u" actions, or once with no
 * action.
 */
public class DeepLinkHandler {

  /**
   * The screen that acts on opened notifications.
   */
  public interface DeepLinkListener {

    void onNotificationOpened(Bundle extras, String linkType);

    void onPushAction(PushMessage message, String action, String payload);
  }

  /**
   * Set on an intent once its campaign notification is delivered, so a later attach or dispatch of
   * the same intent skips it.
   */
  private static final String EXTRA_HANDLED = "service.DeepLinkHandler.HANDLED";
  private static final String KEY_ACTIONS = "com.urbanairship.actions";
  private static final String[] ACTIONS = {"^d", "^u"};
  private static final String[] LINK_KEYS = {"uri", "url", "link"};

  private final Activity activity;
  private final PushPreferences pushPreferences;

  /**
   * Until attach, dispatch drops intents; attach then delivers whatever getIntent() holds at that
   * moment.
   */
  private boolean attached;

  @Inject
  public DeepLinkHandler(Activity activity, PushPreferences pushPreferences) {
    this.activity = activity;
    this.pushPreferences = pushPreferences;
  }

  /** The notification's link, or "" when it has none. */
  public String extractUrl(Bundle extras) {
    // Keys are tried in this order, and the first that is not blank wins, trimmed.
    for (String key : LINK_KEYS) {
      String link = extras.getString(key);
      if (link != null && !link.trim().isEmpty()) {
        return link.trim();
      }
    }
    return "";
  }

  /** The web app is ready: what opened the activity is handed over now, and later intents at once. */
  public void attach(DeepLinkListener listener) {
    attached = true;
    deliver(activity.getIntent(), listener);
  }

  /** A new intent of the activity; before the web app is ready it waits for {@link #attach}. */
  public void dispatch(Intent intent, DeepLinkListener listener) {
    if (attached) {
      deliver(intent, listener);
    }
  }

  private void deliver(Intent intent, DeepLinkListener listener) {
    if (intent != null && !intent.getBooleanExtra(EXTRA_HANDLED, false)) {
      Bundle extras = intent.getExtras();
      if (extras != null && (extras.containsKey("_mId") || extras.containsKey("_dId"))) {
        // Marked before the listener runs, so a delivery started from inside the listener already
        // sees it as handled.
        intent.putExtra(EXTRA_HANDLED, true);
        listener.onNotificationOpened(extras, extras.getString("linkType"));
        return;
      }
    }

    // Reached when the intent is not an unhandled campaign notification.
    Bundle pushBundle = pushPreferences.getPushBundle();
    if (pushBundle == null || pushBundle.isEmpty()) {
      return;
    }
    // Cleared before any listener call, so a stored push is acted on at most once, even if a
    // listener throws.
    pushPreferences.setPushBundle(null);

    PushMessage message = new PushMessage(pushBundle);
    boolean acted = false;
    String actions = pushBundle.getString(KEY_ACTIONS);
    if (actions != null) {
      try {
        JSONObject json = new JSONObject(actions);
        // "^d" is delivered before "^u", and each one present gets its own call.
        for (String action : ACTIONS) {
          if (json.has(action)) {
            acted = true;
            listener.onPushAction(message, action, json.optString(action));
          }
        }
      } catch (JSONException e) {
        ErrorLogger.log(e);
      }
    }
    // This also covers actions text that is not valid JSON, because acted is still false after the
    // failed parse.
    if (!acted) {
      listener.onPushAction(message, null, null);
    }
  }
}
