// Stand-in for the Urban Airship SDK's AirshipReceiver (the SDK is not served here): a broadcast
// receiver that takes the "notification opened" broadcast (action com.urbanairship.push.OPENED, the
// push bundle in the extra com.urbanairship.push.EXTRA_PUSH_MESSAGE) and calls
// onNotificationOpened with the opened notification's info.
package com.urbanairship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.urbanairship.push.PushMessage;

public abstract class AirshipReceiver extends BroadcastReceiver {

  public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";
  public static final String EXTRA_PUSH_MESSAGE = "com.urbanairship.push.EXTRA_PUSH_MESSAGE";

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null || !ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
      return;
    }
    Bundle pushBundle = intent.getBundleExtra(EXTRA_PUSH_MESSAGE);
    onNotificationOpened(context, new NotificationInfo(new PushMessage(pushBundle)));
  }

  /**
   * Called when the user opened a push notification.
   *
   * @return whether the receiver handled the opening itself
   */
  protected boolean onNotificationOpened(Context context, NotificationInfo info) {
    return false;
  }

  /** The opened notification. */
  public static final class NotificationInfo {

    private final PushMessage message;

    public NotificationInfo(PushMessage message) {
      this.message = message;
    }

    public PushMessage getMessage() {
      return message;
    }
  }
}
