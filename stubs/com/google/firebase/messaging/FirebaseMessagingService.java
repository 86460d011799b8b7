// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (Firebase is not served here): a
// Service that takes the push delivered to it in its start intent and hands it, on a worker thread,
// to onMessageReceived (action com.google.firebase.MESSAGING_EVENT, the data as string extras) or
// onNewToken (action com.google.firebase.messaging.NEW_TOKEN, extra "token").
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

  public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
  public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
  public static final String EXTRA_TOKEN = "token";

  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, final int startId) {
    worker.execute(() -> {
      try {
        dispatch(intent);
      } finally {
        stopSelf(startId);
      }
    });
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    worker.shutdown();
    super.onDestroy();
  }

  private void dispatch(Intent intent) {
    if (intent == null) {
      return;
    }
    if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
      String token = intent.getStringExtra(EXTRA_TOKEN);
      if (token != null) {
        onNewToken(token);
      }
    } else if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
      Map<String, String> data = new LinkedHashMap<>();
      Bundle extras = intent.getExtras();
      if (extras != null) {
        for (String key : extras.keySet()) {
          Object value = extras.get(key);
          if (value != null) {
            data.put(key, String.valueOf(value));
          }
        }
      }
      onMessageReceived(new RemoteMessage(data));
    }
  }

  /** Called on a worker thread for each delivered push. */
  public void onMessageReceived(RemoteMessage remoteMessage) {
  }

  /** Called on a worker thread when a new push token was made for this device. */
  public void onNewToken(String token) {
  }
}
