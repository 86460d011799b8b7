// Stand-in for the Urban Airship SDK's AirshipConfigOptions (the SDK is not served here): the app
// key read from the app's string resource "airship_app_key" (null when the app defines none).
package com.urbanairship;

import android.content.Context;

public final class AirshipConfigOptions {

  public final String appKey;

  private AirshipConfigOptions(String appKey) {
    this.appKey = appKey;
  }

  static AirshipConfigOptions fromResources(Context context) {
    int id = context.getResources().getIdentifier("airship_app_key", "string", context.getPackageName());
    return new AirshipConfigOptions(id == 0 ? null : context.getString(id));
  }
}
