// Stand-in for the Urban Airship SDK's PushMessage (the SDK is not served here): a push message made
// from its bundle of string values, also given as a JSON object.
package com.urbanairship.push;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushMessage {

  private final Bundle pushBundle;

  public PushMessage(Bundle pushBundle) {
    this.pushBundle = pushBundle == null ? new Bundle() : pushBundle;
  }

  public Bundle getPushBundle() {
    return pushBundle;
  }

  /** The bundle's entries as a JSON object; its toString is the JSON text. */
  public JSONObject toJsonValue() {
    JSONObject json = new JSONObject();
    for (String key : pushBundle.keySet()) {
      Object value = pushBundle.get(key);
      if (value == null) {
        continue;
      }
      try {
        json.put(key, String.valueOf(value));
      } catch (JSONException e) {
        throw new IllegalArgumentException("Invalid key " + key, e);
      }
    }
    return json;
  }
}
