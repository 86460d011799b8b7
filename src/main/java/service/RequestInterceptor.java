package service;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import com.dalribex.wrapper.OverlayFragment;

import javax.inject.Inject;

/**
 * Watches the requests of the web app for game launches (links whose path has a "launch" segment)
 * and asks the screen to open the game; the screen is called on the main thread.
 */
public class RequestInterceptor {

  /**
   * The screen that opens games.
   */
  public interface InterceptListener {

    void launchGame(String url);
  }

  private static final String ACTION_LAUNCH = "launch";

  @Inject
  public RequestInterceptor() {
  }

  /** May be called on a WebView thread. */
  public void intercept(InterceptListener listener, WebResourceRequest request) {
    String url = request.getUrl().toString();
    // Only requests matching the launch action go on; all others return here untouched.
    if (!OverlayFragment.factory.matchesAction(url, ACTION_LAUNCH)) {
      return;
    }
    // On the main thread the call is made at once. From any other thread it is posted, so
    // intercept returns before the game opens.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      listener.launchGame(url);
    } else {
      new Handler(Looper.getMainLooper()).post(() -> listener.launchGame(url));
    }
  }
}
