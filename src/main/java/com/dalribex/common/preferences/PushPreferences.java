package com.dalribex.common.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Push state kept in SharedPreferences: the bundle of the last opened push notification, waiting
 * for the wrapper to act on it, and the push token last handed to the web app.
 */
@Singleton
public class PushPreferences {

  private static final String KEY_PUSH_BUNDLE = "push_bundle";
  private static final String KEY_LAST_TOKEN = "last_token";

  private final SharedPreferences preferences;

  @Inject
  public PushPreferences(Context context) {
    // A private file used only for push state.
    preferences = context.getSharedPreferences("push_preferences", Context.MODE_PRIVATE);
  }

  /**
   * @return the stored push bundle (its values as strings), or null when none is stored
   */
  public Bundle getPushBundle() {
    String stored = preferences.getString(KEY_PUSH_BUNDLE, null);
    if (stored == null) {
      return null;
    }
    try {
      JSONObject json = new JSONObject(stored);
      Bundle bundle = new Bundle();
      Iterator<String> keys = json.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        // Every value comes back as a string whatever its stored type; for example an int 5 reads
        // back as "5".
        bundle.putString(key, json.getString(key));
      }
      return bundle;
    } catch (JSONException e) {
      // Unparseable stored JSON reads as no bundle and stays stored.
      return null;
    }
  }

  /**
   * Stores the bundle's values as strings; null removes the stored bundle.
   */
  public void setPushBundle(Bundle bundle) {
    if (bundle == null) {
      preferences.edit().remove(KEY_PUSH_BUNDLE).apply();
      return;
    }
    JSONObject json = new JSONObject();
    for (String key : bundle.keySet()) {
      Object value = bundle.get(key);
      // Keys with null values are skipped, so they are lost on a round trip.
      if (value != null) {
        try {
          json.put(key, String.valueOf(value));
        } catch (JSONException e) {
          // Rethrown unchecked, so callers have no checked exception to handle.
          throw new IllegalArgumentException("Invalid push bundle key " + key, e);
        }
      }
    }
    // apply writes asynchronously, but a read straight after already sees the new value.
    preferences.edit().putString(KEY_PUSH_BUNDLE, json.toString()).apply();
  }

  public String getLastToken() {
    return preferences.getString(KEY_LAST_TOKEN, null);
  }

  public void setLastToken(String token) {
    // A null token removes the key.
    preferences.edit().putString(KEY_LAST_TOKEN, token).apply();
  }
}
