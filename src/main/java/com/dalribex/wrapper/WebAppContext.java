package com.dalribex.wrapper;

import android.app.Activity;

import bridge.WebAppBridge;

/**
 * What the JavaScript interfaces of the web app work with: the hosting activity and the bridge to it.
 */
public final class WebAppContext {

  /**
   * Both are fixed at construction, so an interface sees one activity and one bridge for its whole
   * life.
   */
  private final Activity activity;
  private final WebAppBridge bridge;

  public WebAppContext(Activity activity, WebAppBridge bridge) {
    this.activity = activity;
    this.bridge = bridge;
  }

  public Activity getActivity() {
    return activity;
  }

  public WebAppBridge getBridge() {
    return bridge;
  }
}
