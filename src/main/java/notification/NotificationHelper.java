package notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.betfair.sportsbook.R;
import com.dalribex.ui.MainActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.urbanairship.AirshipReceiver;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import mg.ErrorLogger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The push notifications' channel, group, ids and the intent that reports a notification opened.
 */
public final class NotificationHelper {

  /** The fixed id under which the push channel's group notification is shown. */
  public static final int CHANNEL_NOTIFICATION_ID = 1000;

  /** The group the sports push notifications and their summary share. */
  public static final String GROUP_KEY = "com.dalribex.SPORTS_PUSH";

  /**
   * One client is shared by all picture downloads, so its connections and threads are reused.
   */
  private static final OkHttpClient client = new OkHttpClient();

  private NotificationHelper() {
  }

  /**
   * Whether the push channel is already up: its group notification is showing under
   * {@link #CHANNEL_NOTIFICATION_ID}, so a new push only adds its own summary notification.
   */
  public static boolean isChannelEnabled(NotificationManager notificationManager) {
    // getActiveNotifications needs Android M; below that, the channel always counts as not up.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return false;
    }
    for (StatusBarNotification shown : notificationManager.getActiveNotifications()) {
      // Both the fixed id and the group must match, so another notification with id 1000 does not
      // count.
      if (shown.getId() == CHANNEL_NOTIFICATION_ID
          && GROUP_KEY.equals(shown.getNotification().getGroup())) {
        return true;
      }
    }
    return false;
  }

  /**
   * A notification id from 1 to 999 that the same push data always gets, so a repeated push
   * replaces its notification.
   */
  public static int notificationId(RemoteMessage message) {
    // Map.hashCode depends only on the entries, and String hashes are fixed, so equal push data
    // always gives an equal hash.
    int hash = new TreeMap<String, String>(message.getData()).hashCode();
    // Java's % can be negative: adding 999 and taking % again gives 0 to 998, and +1 gives 1 to
    // 999, never CHANNEL_NOTIFICATION_ID. For example, a hash of -5 gives -5, then 994, then 994,
    // then 995.
    return (hash % 999 + 999) % 999 + 1;
  }

  /**
   * Creates the push notification channel (Android O and above) and returns its id.
   */
  public static String createChannel(Context context) {
    String channelId = context.getString(R.string.push_notification_channel_id);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // The channel is created only once; an existing one, with any settings the user changed, is
      // left as it is.
      if (manager.getNotificationChannel(channelId) == null) {
        manager.createNotificationChannel(new NotificationChannel(channelId,
            context.getString(R.string.push_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
      }
    }
    return channelId;
  }

  /**
   * The intent a sports or plain push notification fires when it is opened: the "notification
   * opened" broadcast, carrying the push data, to the app's push receiver.
   */
  public static PendingIntent openIntent(Context context, Bundle pushBundle, int requestCode) {
    // setPackage keeps the broadcast within this app's receivers.
    Intent intent = new Intent(AirshipReceiver.ACTION_NOTIFICATION_OPENED)
        .setPackage(context.getPackageName())
        .putExtra(AirshipReceiver.EXTRA_PUSH_MESSAGE, pushBundle);
    // Extras do not tell pending intents apart, so the data-derived request code keeps pushes
    // separate. FLAG_UPDATE_CURRENT puts this push's extras on a matching one.
    return PendingIntent.getBroadcast(context, requestCode, intent, immutable(PendingIntent.FLAG_UPDATE_CURRENT));
  }

  /**
   * The intent a campaign (Adobe) push notification fires when it is opened: MainActivity, with the
   * push data as its extras.
   */
  public static PendingIntent launchIntent(Context context, Bundle pushBundle, int requestCode) {
    Intent intent = new Intent(context, MainActivity.class)
        .putExtras(pushBundle)
        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    return PendingIntent.getActivity(context, requestCode, intent, immutable(PendingIntent.FLAG_UPDATE_CURRENT));
  }

  private static int immutable(int flags) {
    // FLAG_IMMUTABLE exists from Android M on; with it, the receiving side cannot change the
    // intent's extras.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
  }

  /** The push data as a bundle of strings. */
  public static Bundle toBundle(Map<String, String> data) {
    Bundle bundle = new Bundle();
    for (Map.Entry<String, String> entry : data.entrySet()) {
      bundle.putString(entry.getKey(), entry.getValue());
    }
    return bundle;
  }

  /**
   * Downloads a notification picture; call it off the main thread.
   *
   * @return the picture, or null when it could not be loaded
   */
  public static Bitmap loadPicture(String url) {
    Request request;
    try {
      // A malformed or non-HTTP URL throws here and yields null.
      request = new Request.Builder().url(url).build();
    } catch (IllegalArgumentException e) {
      ErrorLogger.log(e);
      return null;
    }
    // try-with-resources closes the response, which releases its connection.
    try (Response response = client.newCall(request).execute()) {
      ResponseBody body = response.body();
      if (!response.isSuccessful() || body == null) {
        return null;
      }
      // decodeStream returns null for data that is not a decodable image.
      return BitmapFactory.decodeStream(body.byteStream());
    } catch (IOException e) {
      ErrorLogger.log(e);
      return null;
    }
  }
}
