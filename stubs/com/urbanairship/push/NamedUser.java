// Stand-in for the Urban Airship SDK's NamedUser (the SDK is not served here): the id this device's
// user is known by, kept in the airship's preferences under "named_user_id".
package com.urbanairship.push;

import android.content.SharedPreferences;

public final class NamedUser {

  private static final String KEY_NAMED_USER_ID = "named_user_id";

  private final SharedPreferences preferences;

  public NamedUser(SharedPreferences preferences) {
    this.preferences = preferences;
  }

  public void setId(String id) {
    preferences.edit().putString(KEY_NAMED_USER_ID, id).apply();
  }
}
