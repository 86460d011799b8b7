// Stand-in for the Urban Airship SDK's PushManager (the SDK is not served here): this device's
// channel id, made locally the first time it is asked for and kept in the airship's preferences.
package com.urbanairship.push;

import android.content.SharedPreferences;

import java.util.UUID;

public final class PushManager {

  private static final String KEY_CHANNEL_ID = "channel_id";

  private final SharedPreferences preferences;

  public PushManager(SharedPreferences preferences) {
    this.preferences = preferences;
  }

  public synchronized String getChannelId() {
    String channelId = preferences.getString(KEY_CHANNEL_ID, null);
    if (channelId == null) {
      channelId = UUID.randomUUID().toString();
      preferences.edit().putString(KEY_CHANNEL_ID, channelId).apply();
    }
    return channelId;
  }
}
