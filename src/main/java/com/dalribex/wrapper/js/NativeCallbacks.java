package com.dalribex.wrapper.js;

/**
 * What {@link NativeApi} tells the screen that shows the web app, on the JavaScript thread.
 */
public interface NativeCallbacks {

  /**
   * These run on the JavaScript thread, so implementations must not touch views directly.
   */
  void onUserDataSynced();

  void onLocaleUpdated();
}
