// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (Firebase is not served here): hands out
// this device's push token, made locally once per process, as a completed Play services Task.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {

  private static FirebaseMessaging instance;

  private final String token;

  private FirebaseMessaging() {
    token = "fcm-" + UUID.randomUUID().toString().replace("-", "");
  }

  public static synchronized FirebaseMessaging getInstance() {
    if (instance == null) {
      instance = new FirebaseMessaging();
    }
    return instance;
  }

  public Task<String> getToken() {
    return Tasks.forResult(token);
  }
}
