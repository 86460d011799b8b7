package bridge;

import android.app.Activity;
import android.content.Intent;

import com.dalribex.ui.base.BaseActivity;
import com.dalribex.wrapper.WrapperFragment;

import java.util.Collections;

import navigation.WrapperCallbacks;

import settings.FingerprintSettings;

import util.DeepLinkUtils;

import webclient.WebViewListener;

/**
 * What the web app's calls ask of the activity that shows it. Runs on the main thread.
 */
public class WebAppBridge {

  private static final String MESSENGER_PACKAGE = "com.facebook.orca";

  private final Activity activity;
  private final WrapperFragment wrapper;

  public WebAppBridge(Activity activity, WrapperFragment wrapper) {
    this.activity = activity;
    this.wrapper = wrapper;
  }

  private WrapperCallbacks host() {
    // The activity must implement WrapperCallbacks, or the cast throws.
    return (WrapperCallbacks) activity;
  }

  public void notifyUserDataSynced() {
    host().applyUserSettings();
  }

  public void notifyLocaleChanged() {
    host().refreshConfiguration();
  }

  public void notifyCookieConsentChanged() {
    host().updateAnalyticsConsent();
  }

  /**
   * The activity must also be a WebViewListener.
   */
  public void notifyWebAppReady() {
    ((WebViewListener) activity).onWebViewReady();
  }

  /**
   * Fingerprint login when the user turned it on (30 to set it up, 40 to log in), else PIN login
   * (10 to set a PIN up when none was set up yet, 20 to log in).
   */
  public void startNativeLogin() {
    String url = wrapper.getCurrentUrl();
    if (FingerprintSettings.isEnabled()) {
      // Both dialogs use request code 1, and their results come back to onNativeResult with it.
      host().showFingerprintLoginDialog(1, FingerprintSettings.isSetupMode() ? 30 : 40, url);
    } else {
      // The activity must be a BaseActivity. hasLoginMethod chooses between PIN login (20) and PIN
      // setup (10).
      boolean pinSetUp = ((BaseActivity) activity).getUserSession().hasLoginMethod();
      host().showPinLoginDialog(1, pinSetUp ? 20 : 10, url);
    }
  }

  public void shareText(String message) {
    host().shareText(message);
  }

  /** Sends the link to Messenger, or to the share sheet when Messenger is not installed. */
  public void openMessenger(String link) {
    Intent intent = new Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, link)
        .setPackage(MESSENGER_PACKAGE);
    // Starting an intent that no app handles throws, so the check comes first.
    if (DeepLinkUtils.canHandleIntent(activity, intent)) {
      activity.startActivity(intent);
    } else {
      host().shareText(link);
    }
  }

  /** The page hears the native login setting back as isNativeLoginActive. */
  public void setNativeLoginEnabled(boolean enabled) {
    // Request code 3 with a one-item list, [enabled].
    host().onNativeResult(3, Activity.RESULT_OK, Collections.singletonList(enabled));
  }
}
