package navigation;

import java.util.List;

/**
 * What the wrapper fragment, the JS bridge and the login dialogs ask of the activity that hosts them.
 */
public interface WrapperCallbacks {

  void showWrapperIfVisible();

  void showPinLoginDialog(int requestCode, int initialLayoutState, String url);

  void showFingerprintLoginDialog(int requestCode, int initialLayoutState, String url);

  void onNativeResult(int requestCode, int resultCode, List<?> result);

  void applyUserSettings();

  void updateAnalyticsConsent();

  void refreshConfiguration();

  void shareText(String link);

  void onBackRequested();

  void setNativeNavVisible(boolean visible);

  void showMessageSnackbar(int stringId);

  /**
   * token is null when fetching failed; PushNotificationManager.register calls this either way.
   */
  void onTokenReceived(String token);

  void refreshNotificationState();
}
