// Stand-in for AppsFlyer's optional License Verification Library (com.appsflyer:lvl, not served
// here), which the served AppsFlyer SDK refers to: there is no Play licensing service on this
// machine, so a license check always reports that it could not be made.
package com.appsflyer.lvl;

import android.content.Context;

public final class AppsFlyerLVL {

  private AppsFlyerLVL() {
  }

  public static void checkLicense(long nonce, Context context, resultListener listener) {
    listener.onLvlFailure(new Exception("License verification is not available"));
  }

  /** The outcome of a license check. */
  public interface resultListener {

    void onLvlResult(String signedData, String signature);

    void onLvlFailure(Exception e);
  }
}
