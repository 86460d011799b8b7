package navigation;

import android.app.Activity;

import javax.inject.Inject;

/**
 * The native navigation shown over the wrapper: whether it shows, and whether a signed-in user is to
 * be routed back to it once the web app is ready.
 */
public class NativeNavigator {

  /**
   * The host of the native navigation.
   */
  public interface NavigationListener {

    void resetNavigation();

    void onWrapperReturned();
  }

  private final Activity activity;

  private boolean visible;
  private boolean pendingRoute;
  private String currentUrl;

  @Inject
  public NativeNavigator(Activity activity) {
    this.activity = activity;
  }

  private NavigationListener listener() {
    // Only an activity that implements the listener is told of changes; otherwise the state is
    // still tracked.
    return activity instanceof NavigationListener ? (NavigationListener) activity : null;
  }

  public void reset() {
    visible = false;
    pendingRoute = false;
  }

  /** A signed-in native-app user is routed to the native navigation once the web app is ready. */
  public void restore() {
    pendingRoute = true;
  }

  public boolean shouldRouteToNative(boolean authenticated, boolean hasPendingLaunch) {
    // A user who is not signed in is never routed to native, even with a pending route or launch.
    return authenticated && (pendingRoute || hasPendingLaunch);
  }

  public void clearPending() {
    pendingRoute = false;
  }

  /** Hiding the native navigation returns the user to the wrapper. */
  public void setVisible(boolean visible) {
    boolean wasVisible = this.visible;
    this.visible = visible;
    NavigationListener listener = listener();
    // Only a change from visible to hidden notifies; hiding twice or showing does not.
    if (wasVisible && !visible && listener != null) {
      listener.onWrapperReturned();
    }
  }

  /** A new wrapper URL while the native navigation shows resets the navigation. */
  public void notifyUrl(String url) {
    // A null or repeated URL is ignored. currentUrl updates even while hidden, so showing later
    // and then getting the same URL resets nothing.
    if (url == null || url.equals(currentUrl)) {
      return;
    }
    currentUrl = url;
    NavigationListener listener = listener();
    if (visible && listener != null) {
      listener.resetNavigation();
    }
  }
}
