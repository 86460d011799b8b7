package messaging;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.betfair.sportsbook.R;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import notification.NotificationHelper;

/**
 * The default handling of a push that is neither an Adobe payload nor a sports push: a push with
 * an alert text is shown as a plain notification; one without (a data-only push) is only logged.
 */
public final class PushMessageHandler {

  private static final String TAG = "PushMessageHandler";
  private static final String KEY_ALERT = "alert";
  private static final String KEY_TITLE = "title";

  private PushMessageHandler() {
  }

  public static void handle(Context context, RemoteMessage message) {
    Map<String, String> data = message.getData();
    String alert = data.get(KEY_ALERT);

    // A data-only push, with no alert or an empty one, gets no notification. Only its keys are
    // logged, never its values.
    if (alert == null || alert.isEmpty()) {
      Log.i(TAG, "Push without alert text: " + data.keySet());
      return;
    }

    String title = data.get(KEY_TITLE);
    if (title == null || title.isEmpty()) {
      // A missing or empty title falls back to the app's name.
      title = context.getString(R.string.app_name);
    }

    // The id comes from the push data, so the same push repeated replaces its notification instead
    // of adding another.
    int notificationId = NotificationHelper.notificationId(message);
    Bundle pushBundle = NotificationHelper.toBundle(data);

    // createChannel makes the channel on Android O and above before the builder uses its id.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationHelper.createChannel(context))
        .setSmallIcon(R.drawable.ic_push_notification)
        .setContentTitle(title)
        .setContentText(alert)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(alert))
        .setContentIntent(NotificationHelper.openIntent(context, pushBundle, notificationId))
        .setAutoCancel(true);

    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    manager.notify(notificationId, builder.build());
  }
}
