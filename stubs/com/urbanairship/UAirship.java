// Stand-in for the Urban Airship SDK's UAirship (the SDK is not served here): the airship is taken
// off once from Application.onCreate and then hands out the push manager (this device's channel id,
// made locally and kept in SharedPreferences), the config options (the app key from the string
// resource "airship_app_key") and the named user.
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.urbanairship.push.NamedUser;
import com.urbanairship.push.PushManager;

public final class UAirship {

  static final String PREFERENCES = "com.urbanairship.preferences";

  private static UAirship shared;

  private final Context context;
  private final PushManager pushManager;
  private final AirshipConfigOptions configOptions;
  private final NamedUser namedUser;

  private UAirship(Context context) {
    this.context = context;
    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    pushManager = new PushManager(preferences);
    configOptions = AirshipConfigOptions.fromResources(context);
    namedUser = new NamedUser(preferences);
  }

  /** Readies the airship; call it from Application.onCreate before any other member. */
  public static synchronized void takeOff(Application application) {
    if (shared == null) {
      shared = new UAirship(application.getApplicationContext());
    }
  }

  public static synchronized UAirship shared() {
    if (shared == null) {
      throw new IllegalStateException("UAirship.takeOff(Application) must be called first");
    }
    return shared;
  }

  public static Context getApplicationContext() {
    return shared().context;
  }

  public PushManager getPushManager() {
    return pushManager;
  }

  public AirshipConfigOptions getAirshipConfigOptions() {
    return configOptions;
  }

  public NamedUser getNamedUser() {
    return namedUser;
  }
}
