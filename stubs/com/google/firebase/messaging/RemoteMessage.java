// Stand-in for Firebase Cloud Messaging's RemoteMessage (Firebase is not served here): one received
// push message and its data map.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {

  private final Map<String, String> data;

  /** A message carrying {@code data}, as the messaging service builds it from a delivered push. */
  public RemoteMessage(Map<String, String> data) {
    this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
  }

  public Map<String, String> getData() {
    return data;
  }
}
