package provider;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Hands out the activity that hosts the web app, without keeping it alive.
 */
public final class ActivityProvider {

  private final WeakReference<Activity> activity;

  public ActivityProvider(Activity activity) {
    this.activity = new WeakReference<>(activity);
  }

  public Activity getActivity() {
    // Returns null once the activity has been garbage collected, so callers must check.
    return activity.get();
  }
}
