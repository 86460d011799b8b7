/*
 * Hosts the web wrapper and links it to native features. MainActivity's onCreate adds a hidden
 * WrapperFragment once the layout exists, and an update check starts when the device is online.
 * When the jurisdiction is resolved, the session is updated and the production URL is loaded, or a
 * URL restored from saved state or a redirect is loaded in its place. onWebViewReady then binds
 * the web view, sends deep links, broadcasts the token and shows the fragment, either at once or
 * later from onResumeFragments. Push, deep-link, native-result and back events go to the
 * fragment's JS bridge or web view, and games open in overlay fragments. Flags for the update
 * check, the pending show, the pending launch and authentication are shared across these
 * callbacks.
 */
package com.dalribex.wrapper;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;

import campaign.NeolaneClient;
import campaign.NeolaneFactory;

import androidx.core.content.ContextCompat;

import com.betfair.sportsbook.R;
import com.google.android.material.snackbar.Snackbar;
import com.neolane.android.v1.NeolaneException;
import com.dalribex.data.helper.model.JurisdictionResponse;
import com.dalribex.login.BaseLoginDialogFragment;
import com.dalribex.login.FingerprintLoginDialogFragment;
import com.dalribex.login.PinLoginDialogFragment;
import com.dalribex.refactor.update.UpdateChecker;
import com.dalribex.ui.base.BaseActivity;
import com.dalribex.ui.common.widget.CustomSnackbar;
import com.dalribex.ui.common.widget.RateMyApp;
import com.dalribex.wrapper.js.JsBridge;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;

import core.AnalyticsTracker;

import games.AssetsLoader;
import games.NativeHost;

import javax.inject.Provider;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import mg.ErrorLogger;

import navigation.NativeNavigator;
import navigation.WrapperCallbacks;

import network.NetworkUtils;

import push.PushNotificationManager;

import service.DeepLinkHandler;
import service.RequestInterceptor;
import service.ServiceHelper;
import service.UpdateManager;

import settings.FingerprintSettings;

import util.BundleUtils;
import util.CookieUtils;
import util.DeepLinkUtils;
import util.ExternalBrowser;
import util.HeaderFactory;
import util.LocaleUtils;
import push.PushTypeResolver;
import util.StringUtils;

import web.UrlRouter;
import web.WebViewBinder;

import webclient.WebViewListener;

public abstract class WrapperActivity extends BaseActivity implements UpdateManager.UpdateListener, WrapperCallbacks,
    UpdateChecker.UpdateCheckListener, WebViewListener, NativeNavigator.NavigationListener, NativeHost,
    CustomSnackbar.ConnectivityChangeCallback, DeepLinkHandler.DeepLinkListener, RequestInterceptor.InterceptListener {

  @BindView(R.id.rma_container) protected RateMyApp rateMyAppCard;

  @Inject protected UrlRouter urlRouter;
  @Inject NativeNavigator nativeNavigator;
  @Inject AnalyticsTracker analytics;
  @Inject DeepLinkHandler linkHandler;
  @Inject Provider<UpdateManager> updateManagerProvider;
  @Inject Provider<ServiceHelper> serviceProvider;
  @Inject Provider<WebViewBinder> webViewBinderProvider;
  @Inject Provider<PushNotificationManager> notificationManagerProvider;
  @Inject Provider<RequestInterceptor> requestInterceptorProvider;

  /**
   * Created and added hidden by setupWrapperFragment; most callbacks here dereference it, so that
   * method must run before they fire.
   */
  protected WrapperFragment wrapperFragment;

  private OverlayFragment overlayFragment;

  protected String jurisdiction;
  /**
   * A URL to load in place of the resolved one, taken from saved state or a redirect intent;
   * loadWrapperUrl uses it once and then clears it.
   */
  protected String pendingUrl;

  /**
   * Set the first time startUpdateCheck runs; after that, calls only request the jurisdiction
   * again.
   */
  private boolean updateCheckStarted;
  private boolean authenticated;
  /**
   * Set by onWebViewReady; if the fragment could not be shown at that moment, onResumeFragments
   * shows it later.
   */
  private boolean wrapperShowPending;
  /**
   * Set when applyUserSettings handles a push intent; onWebViewReady reads it for native routing
   * and then clears it.
   */
  private boolean hasPendingLaunch = false;

  private void requestJurisdiction() {
    // Only registers this activity as a listener on the UpdateManager that the provider supplies;
    // requestUpdateCheck leads here.
    updateManagerProvider.get().addListener(this);
  }

  private void handleLaunchAction(String link) {
    // Links whose action is not "launch" are dropped.
    if (OverlayFragment.factory.matchesAction(link, "launch")) {
      launchGame(link);
    }
  }

  private void dispatchDeepLink(Bundle payload) {
    // Sends the whole notification bundle to the page as JSON rather than a single URL.
    wrapperFragment.getJsBridge().sendLink(BundleUtils.toJson(payload), false);
  }

  private void dispatchPushMessage(PushMessage message) {
    String link = message.toJsonValue().toString();
    wrapperFragment.getJsBridge().sendLink(link, false);
  }

  private void broadcastTokenChanged() {
    // Carries the current session token. Sending with a permission limits receivers to apps that
    // hold it, and FLAG_INCLUDE_STOPPED_PACKAGES lets apps that are stopped receive it too.
    Intent intent = new Intent("com.dalribex.release.action.TOKEN_CHANGED");
    intent.putExtra("EXTRA_SESSION_TOKEN", FingerprintSettings.getSessionToken());
    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    sendBroadcast(intent, "com.dalribex.release.permission.SSO");
  }

  private void applyBackgroundTheme(boolean online) {
    WebView webView = wrapperFragment.getWebView();

    // Does nothing until the web view exists and the stack is attached, so early connectivity
    // changes leave the theme as it is.
    if (wrapperFragment.isWebViewAvailable() && wrapperFragment.isStackAttached()) {
      float endAlpha;

      if (online) {
        getWindow().setBackgroundDrawableResource(R.color.background);
        endAlpha = 1;
        webView.onResume();
      } else {
        getWindow().setBackgroundDrawableResource(R.color.background_dark);
        // Offline dims the page to 20% opacity over a dark window and pauses the web view. Going
        // back online restores full opacity and resumes it; both changes fade over 250 ms.
        endAlpha = 0.2f;
        webView.onPause();
      }

      webView.animate().alpha(endAlpha).setDuration(250);
    }
  }

  private void showWrapperFragment() {
    // Returns early once the stack is attached, so repeated calls from the several show paths do
    // nothing.
    if (wrapperFragment.isStackAttached()) {
      return;
    }

    getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.primary_dark));

    // Reveals the fragment that was added hidden, with a fade-in. No back-stack entry is added, so
    // a back press does not pop it.
    getSupportFragmentManager()
        .beginTransaction()
        .setCustomAnimations(R.anim.fade_in, 0)
        .show(wrapperFragment)
        .commit();

    // Unlock screen rotation
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
  }

  /**
   * The first call marks the check as started and attaches this activity to UpdateChecker. Later
   * calls request the jurisdiction again, but only while the wrapper fragment is not ready for an
   * update.
   */
  private void startUpdateCheck() {
    if (updateCheckStarted) {
      if (!wrapperFragment.isReadyForUpdate()) {
        requestUpdateCheck();
      }
      return;
    }
    updateCheckStarted = true;
    UpdateChecker.with(this)
        .setListener(this);
  }

  private void trackNeolaneEvent(String deliveryId, String messageId) {
    int id;
    try {
      // A missing or non-numeric message id stops here, since parseInt throws
      // NumberFormatException for null as well.
      id = Integer.parseInt(messageId);
    } catch (NumberFormatException e) {
      return;
    }
    // Open tracking is fire-and-forget: all three callbacks ignore their results.
    new NeolaneClient(NeolaneFactory.create())
        .trackOpen(id, deliveryId, new NeolaneClient.ResponseCallback() {

          @Override
          public void onError(NeolaneException e, Object additionalInfo) {
            //NO-OP
          }

          @Override
          public void onSuccess(String result, Object additionalInfo) {
            //NO-OP
          }

          @Override
          public void onIoError(IOException e, Object additionalInfo) {
            //NO-OP
          }
        });
  }

  private void trackPushOpened(Bundle extras, String linkType) {
    // The delivery id, message id and image URL come straight from the push extras, and any of
    // them may be null.
    String deliveryId = extras.getString("_dId");
    String messageId = extras.getString("_mId");
    String link = linkHandler.extractUrl(extras);
    String subCategory = getResources().getString(R.string.ga_push_notifications_label);
    String imageUrl = extras.getString("media_attachment_url");
    List<String> validImageTypes = Arrays.asList("jpeg", "jpg", "png");

    trackNeolaneEvent(deliveryId, messageId);

    String imageType = "";

    if (imageUrl != null) {
      // Any image URL, whether its type is valid or not, switches the subcategory to the rich-push
      // label.
      subCategory = getResources().getString(R.string.ga_rich_push_notifications_label);

      // Takes the text after the last dot and normalizes it; with no dot, lastIndexOf returns -1
      // and the whole URL is used. Any result other than jpeg, jpg or png is reset to an empty
      // type, so a .gif URL reports no type.
      imageType = StringUtils.normalize(imageUrl.substring(imageUrl.lastIndexOf(".") + 1));

      if (!validImageTypes.contains(imageType)) {
        imageType = "";
      }
    }

    // Sent once per opened notification; the category is always the plain push label and only the
    // subcategory varies.
    analytics.trackEvent(
        "clicked",
        getResources().getString(R.string.ga_push_notifications_label),
        subCategory,
        link,
        StringUtils.normalize(linkType),
        getResources().getString(R.string.ga_adobe_platform),
        imageType);
  }

  private void trackUrbanAirshipPush(PushMessage payload) {
    String type = payload.getPushBundle().getString("TYPE");
    // Pushes without a TYPE extra are not tracked.
    if (type == null) {
      return;
    }

    String resolvedType = PushTypeResolver.INSTANCE.resolve(type, this);
    String platform = getResources().getString(R.string.ga_urban_airship_platform);
    String category = getResources().getString(R.string.ga_push_notifications_label);
    String subCategory = getResources().getString(R.string.ga_push_notifications_label);

    analytics.trackUrbanEvent(
        "clicked",
        category,
        subCategory,
        resolvedType,
        StringUtils.normalize(type),
        platform);
  }

  private void updatePushRegistration() {
    String channelId = UAirship.shared().getPushManager().getChannelId();

    // Registration goes to the JS bridge only for the native app, and only once the push SDK has
    // assigned a channel id.
    if (channelId != null && FingerprintSettings.isNativeApp()) {
      wrapperFragment.getJsBridge().register(channelId, getUserSession().getSessionId(), UAirship.shared().getAirshipConfigOptions().appKey);
    }
  }

  @Override
  public void shareText(String link) {
    Intent sendIntent = new Intent();
    sendIntent.setAction(Intent.ACTION_SEND);
    sendIntent.setType("text/plain");
    sendIntent.putExtra(Intent.EXTRA_TEXT, link);
    startActivity(Intent.createChooser(sendIntent, getString(R.string.refer_and_earn_share_title)));
  }

  @Override
  public void resetNavigation() {
    nativeNavigator.reset();
  }

  @Override
  public void launchGame(String url) {
    String current = wrapperFragment.getWebView().getUrl();
    Map<String, String> headers = HeaderFactory.buildHeaders(this);
    // The Referer header carries the wrapper's current page URL, which is also passed as the first
    // launch argument.
    headers.put("Referer", current);
    OverlayFragment.factory.launchWithHeaders(current, url, "launch", headers);
  }

  protected void setupWrapperFragment() {
    // Added hidden under the tag that recreate looks up, and it stays invisible until
    // showWrapperFragment runs. It needs the layout_content container from activity_main, so it
    // must come after setContentView.
    wrapperFragment = WrapperFragment.newInstance();

    getSupportFragmentManager()
        .beginTransaction()
        .add(R.id.layout_content, wrapperFragment, "TAG_WRAPPER_FRAGMENT")
        .hide(wrapperFragment)
        .commit();
  }

  @Override
  public void showWrapperIfVisible() {
    if (canShowFragments()) {
      showWrapperFragment();
    }
  }

  public boolean canShowFragments() {
    // Fragment transactions committed after onSaveInstanceState throw IllegalStateException, so
    // callers check this first; the two login dialog methods repeat the same test inline.
    return isActivityResumed() && !isStateSaved() && !isFinishing();
  }

  protected void loadWrapperUrl(String url) {
    // Routing always uses the resolved URL, even when a pending URL replaces the one that is
    // loaded below.
    urlRouter.route(Uri.parse(url), jurisdiction);

    // For example, after a rotation pendingUrl holds the saved page, so that page loads instead of
    // url. It is then consumed, so later loads use their own URL.
    if (pendingUrl != null) {
      url = pendingUrl;
      pendingUrl = null;
    }

    String sessionId = getUserSession().getSsoId();

    // The ssoid cookie is set only when not running as the native app and only when the session
    // has an SSO id.
    if (!FingerprintSettings.isNativeApp() && sessionId != null) {
      CookieUtils.setCookie(url, CookieUtils.buildCookie(url, "ssoid", sessionId));
    }

    wrapperFragment.loadUrl(url);
  }

  protected void checkUpdateIfReady() {
    // Starts are skipped while offline; onConnectionRestored and onResume start the check once a
    // connection exists.
    if (NetworkUtils.isConnected()) {
      startUpdateCheck();
    }
  }

  @Override
  public void showPinLoginDialog(int requestCode, int initialLayoutState, String url) {
    if (isActivityResumed() && !isStateSaved() && !isFinishing()) {
      PinLoginDialogFragment.newInstance(requestCode, initialLayoutState, url).show(getSupportFragmentManager(), "TAG_LOGIN_DIALOG_FRAGMENT");
    }
  }

  public void showOverlayFragment(String gameId, String gameUrl, Map<String, String> headers) {
    OverlayFragment.Factory factory = OverlayFragment.factory;
    // The fragment is kept in a field so onBackPressed can later remove it or reveal it again.
    overlayFragment = factory.createFragment();

    getSupportFragmentManager()
        .beginTransaction()
        .add(R.id.layout_content, overlayFragment, factory.fragmentTag())
        .commit();

    overlayFragment.loadUrl(gameUrl, headers);
  }

  @Override
  public void onPushAction(PushMessage message, String action, String payload) {
    // Without an action or a payload, the message goes to the bridge and is tracked; the coded
    // actions below are not tracked.
    if (action == null || payload == null) {
      dispatchPushMessage(message);
      trackUrbanAirshipPush(message);
      return;
    }

    switch (action) {
      case "^d":
        dispatchPushMessage(message);
        break;

      case "^u":
        // Only payloads that match Patterns.WEB_URL open in the external browser; others are
        // ignored.
        if (Patterns.WEB_URL.matcher(payload).matches()) {
          ExternalBrowser.open(this, ExternalBrowser.resolve(this), payload);
        }
        break;

      default:
        // NO-OP
    }
  }

  @Override
  public void onJurisdictionResolved(JurisdictionResponse response) {
    // Stores the jurisdiction used by routing and the assets URL. It then copies the production
    // URI, country code and jurisdiction into the session before the production URL is loaded.
    jurisdiction = response.getJurisdiction();
    getUserSession().setProductionUri(response.getProductionUri().toString());
    getUserSession().setCountryCode(response.getUserContext().getCountryCode());
    getUserSession().setJurisdiction(response.getUserContext().getJurisdiction());

    loadWrapperUrl(response.getProductionUri().toString());
  }

  @Override
  public void refreshNotificationState() {
    notificationManagerProvider.get().syncState();
  }

  @Override
  public void applyUserSettings() {
    // The push SDK's named user follows the customer id; a null id leaves it unchanged.
    if (FingerprintSettings.getCustomerId() != null) {
      UAirship.shared().getNamedUser().setId(String.valueOf(FingerprintSettings.getCustomerId()));
    }

    // The stored locale is applied both to this activity and to the push SDK's application
    // context.
    Locale locale = LocaleUtils.toLocale(FingerprintSettings.getLocale());

    LocaleUtils.applyLocale(this, locale);
    LocaleUtils.applyLocale(UAirship.getApplicationContext(), locale);

    if (FingerprintSettings.isNativeApp()) {
      getUserSession().setRegion(FingerprintSettings.getRegion());
    }

    boolean analyticsEnabled = FingerprintSettings.isOptedIn();
    boolean isUseAnalyticsOptedIn = getUserSession().hasOptedIn();

    if (!isUseAnalyticsOptedIn && !analyticsEnabled) {
      analytics.setTrackingEnabled(true);
      analytics.setPersonalisationEnabled(false);
    } else {
      String setAnalyticsOptIn = analyticsEnabled ? "enabled" : "disabled";

      getUserSession().setOptInStatus(setAnalyticsOptIn);

      if (setAnalyticsOptIn.equals("enabled")) {
        analytics.setTrackingEnabled(false);
      }

      analytics.setPersonalisationEnabled(analyticsEnabled);
    }

    // Computed here and read later by onWebViewReady to decide on the token broadcast and native
    // routing.
    authenticated = getUserSession().isSessionActive(FingerprintSettings.getSessionToken());

    if (authenticated && getUserSession().isRegistrationPending()) {
      notificationManagerProvider.get().register(wrapperFragment, false);
    }

    if (FingerprintSettings.isNativeApp() && authenticated) {
      nativeNavigator.restore();
    }

    // A push launch sets hasPendingLaunch, so onWebViewReady passes it to the navigator's routing
    // check.
    if (notificationManagerProvider.get().isPushIntent(getIntent())) {
      hasPendingLaunch = true;
      notificationManagerProvider.get().handlePush(wrapperFragment, getUserSession().getLaunchUrl());
    }
  }

  @Override
  public void showMessageSnackbar(int stringId) {
    // Uses a custom duration of 7000 ms, and the text view allows up to three lines.
    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), stringId, (int) TimeUnit.SECONDS.toMillis(7));
    TextView textView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
    textView.setMaxLines(3);
    snackbar.show();
  }

  @Override
  public void refreshConfiguration() {
    // Runs onConfigurationChanged again with the current configuration, so the session locale is
    // reapplied.
    onConfigurationChanged(getResources().getConfiguration());
  }

  @Override
  public void onConnectivityChanged(boolean connected) {
    applyBackgroundTheme(connected);
  }

  @Override
  public void onWrapperUrlChanged() {
    nativeNavigator.notifyUrl(wrapperFragment.getCurrentUrl());
  }

  @Override
  protected void onResumeFragments() {
    super.onResumeFragments();
    // Completes a show that onWebViewReady deferred. The flag is not cleared here, but
    // showWrapperFragment returns early once the stack is attached.
    if (wrapperShowPending) {
      showWrapperFragment();
    }
  }

  @Override
  public void updateAnalyticsConsent() {

    if (getUserSession().isAnalyticsOptedIn()) {
      analytics.setTrackingEnabled(false);
    }
    analytics.setPersonalisationEnabled(getUserSession().isAnalyticsOptedIn());
  }

  @Override
  public void onConnectionRestored() {
    super.onConnectionRestored();
    // Starts the update check only if it has not started yet; the base class handles the snackbar
    // first.
    if (updateCheckStarted) {
      return;
    }
    startUpdateCheck();
  }

  @Override
  public void openOverlay(String gameId, String gameUrl, Map<String, String> headers) {
    if (canShowFragments()) {
      showOverlayFragment(gameId, gameUrl, headers);
    }
  }

  @Override
  public void interceptRequest(WebResourceRequest request) {
    requestInterceptorProvider.get().intercept(this, request);
  }

  @Override
  public void onWrapperReturned() {
    if (canShowFragments()) {
      showWrapperFragment();
    }
  }

  @Override
  public void showFingerprintLoginDialog(int requestCode, int initialLayoutState, String url) {
    if (isActivityResumed() && !isStateSaved() && !isFinishing()) {
      FingerprintLoginDialogFragment
          .newInstance(requestCode, initialLayoutState, url)
          .show(getSupportFragmentManager(), "TAG_FINGERPRINT_LOGIN_DIALOG_FRAGMENT");
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // A cancelled update flow requests the jurisdiction again; a cancelled result for request code
    // 20 recreates the activity.
    if (requestCode == UpdateChecker.REQUEST_CODE_UPDATE && resultCode == RESULT_CANCELED) {
      requestUpdateCheck();
    } else if (requestCode == 20 && resultCode == RESULT_CANCELED) {
      recreate();
    }
  }

  @Override
  public void onBackPressed() {
    try {
      // Back is handled in this order: the fragment back stack, then a visible overlay, then web
      // history, then the default behaviour.
      if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
        super.onBackPressed();
        return;
      }

      if (overlayFragment != null && overlayFragment.isShowing()) {
        // commitAllowingStateLoss lets the removal go ahead even after state is saved, and the
        // overlay is also set to GONE.
        getSupportFragmentManager()
            .beginTransaction().remove(overlayFragment)
            .commitAllowingStateLoss();
        overlayFragment.setVisibility(View.GONE);
        return;
      }

      WebView webView = wrapperFragment.getWebView();
      if (wrapperFragment.isWebViewAvailable() && webView.canGoBack()) {
        // An overlay left GONE by an earlier back press is set to INVISIBLE again before the web
        // view steps back.
        if (overlayFragment != null && overlayFragment.getVisibility() == View.GONE) {
          overlayFragment.setVisibility(View.INVISIBLE);
        }
        // Stepping back from the page stored as the push target records RESULT_BACK_FROM_TARGET in
        // the shared static field.
        if (webView.getUrl().equals(PushNotificationManager.targetUrl)) {
          PushNotificationManager.backResultCode = PushNotificationManager.RESULT_BACK_FROM_TARGET;
        }
        webView.goBack();
        return;
      }

      super.onBackPressed();

    } catch (IllegalStateException e) {
      // Any IllegalStateException from the steps above ends the activity instead of crashing.
      supportFinishAfterTransition();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // The incoming configuration is replaced by the one applyLocale returns, so the session locale
    // wins over the system locale.
    Locale locale = LocaleUtils.toLocale(getUserSession().getLocale());

    Configuration configuration = LocaleUtils.applyLocale(this, locale);

    LocaleUtils.applyLocale(UAirship.getApplicationContext(), locale);

    super.onConfigurationChanged(configuration);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (savedInstanceState != null) {
      // A URL saved by onSaveInstanceState becomes pendingUrl, which the next loadWrapperUrl
      // loads.
      pendingUrl = savedInstanceState.getString("KEY_CURRENT_WRAPPER_URL");
    }

    setContentView(R.layout.activity_main);
  }

  @Override
  public boolean onKeyLongPress(int keyCode, KeyEvent event) {
    if (wrapperFragment.isWebViewAvailable() && keyCode == KeyEvent.KEYCODE_BACK) {
      // Long-pressing back clears web history, so the next back press skips the web view's back
      // step.
      wrapperFragment.getWebView().clearHistory();
    }
    return super.onKeyLongPress(keyCode, event);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // Stored first so that later getIntent calls, such as those in onResume and onWebViewReady,
    // see the new intent.
    setIntent(intent);

    // Push intents are passed on here only while the router has pending entries.
    if (!urlRouter.getPending().isEmpty() && notificationManagerProvider.get().isPushIntent(intent)) {
      notificationManagerProvider.get().handlePush(wrapperFragment, getUserSession().getLaunchUrl());
    }

    linkHandler.dispatch(intent, this);

    if (DeepLinkUtils.isRedirect(intent)) {
      // A redirect loads straight into the wrapper with launching turned off. Clearing the data
      // afterwards stops onResume from treating the same intent as a redirect again.
      wrapperFragment.setLaunchAllowed(false);
      String url = intent.getData().toString();
      wrapperFragment.loadUrl(url);
      wrapperFragment.setCurrentUrl(url);
      intent.setData(null);
    } else if (wrapperFragment != null && wrapperFragment.getJsBridge() != null
        && intent.getData() != null && DeepLinkUtils.isDeepLink(intent)) {
      // Other deep links go through the bridge only when the fragment, the bridge and the intent
      // data all exist.
      wrapperFragment.getJsBridge().sendDeepLink(intent.getData());
    }
  }

  @Override
  protected void onPause() {
    // Pages that match this host pattern get FLAG_SECURE before pausing, which keeps their content
    // out of screenshots and the recent-apps preview; onResume clears the flag.
    if (wrapperFragment.getWebView().getUrl() != null &&
        wrapperFragment.getWebView().getUrl().matches("^https://(identitysso|register|myaccount)\\.(acmebet|acmeplay)\\..*$")) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
          WindowManager.LayoutParams.FLAG_SECURE);
    }
    super.onPause();
  }

  @Override
  protected void onResume() {

    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    // Set before super.onResume so the snackbar callback is in place when the base class checks
    // connectivity.
    mSnackbar.setConnectivityChangeCallback(this);

    super.onResume();

    if (getUserSession().shouldRefreshPush()) {
      updatePushRegistration();
    }

    // Covers resumes where the check has not started yet, for example when the activity was
    // created offline.
    if (!updateCheckStarted && NetworkUtils.isConnected()) {
      startUpdateCheck();
    }

    if (DeepLinkUtils.isRedirect(getIntent())) {
      // A redirect intent's URL becomes pendingUrl, and the data is cleared so the URL is used
      // only once.
      pendingUrl = getIntent().getData().toString();
      getIntent().setData(null);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves the current wrapper URL so onCreate can restore it as pendingUrl.
    outState.putString("KEY_CURRENT_WRAPPER_URL", wrapperFragment.getCurrentUrl());
  }

  @Override
  public void requestUpdateCheck() {
    requestJurisdiction();
  }

  /**
   * Handle back operation
   */
  @Override
  public void onBackRequested() {
    onBackPressed();
  }

  @Override
  public void setNativeNavVisible(boolean visible) {
    nativeNavigator.setVisible(visible);
  }

  @Override
  public void recreate() {
    // This local variable shadows the field; the tag lookups find the fragments that this instance
    // added.
    Fragment wrapperFragment = getSupportFragmentManager()
        .findFragmentByTag("TAG_WRAPPER_FRAGMENT");

    Fragment updateFragment = getSupportFragmentManager()
        .findFragmentByTag("TAG_UPDATE_FRAGMENT");

    // Removals are skipped when fragments cannot be shown, because a commit after state is saved
    // throws.
    if (wrapperFragment != null && canShowFragments()) {
      getSupportFragmentManager()
          .beginTransaction().remove(wrapperFragment)
          .commit();
    }

    if (updateFragment != null && canShowFragments()) {
      getSupportFragmentManager()
          .beginTransaction().remove(updateFragment)
          .commit();
    }

    super.recreate();
  }

  @Override
  public void onNativeResult(int requestCode, int resultCode, List<?> result) {
    JsBridge jsBridge = wrapperFragment.getJsBridge();

    // Cancelled results send nothing and skip the reload.
    if (resultCode == RESULT_CANCELED) {
      return;
    }

    // Result code 3 navigates to the first element, which must be a URL string, and skips the
    // switch below; an empty list makes next throw.
    if (resultCode == 3) {
      wrapperFragment.navigateTo(
          (String) result.iterator().next()
      );
      return;
    }

    // Request codes 2 and 3 need a non-empty list whose first element is a Boolean, otherwise next
    // or the cast throws. Unknown codes are only logged.
    switch (requestCode) {
      case 1:
      case 4:
        jsBridge.sendList(result);
        if (PushNotificationManager.jsResultsEnabled) {
          notificationManagerProvider.get().forwardResults(result);
        }
        break;

      case 2:
        jsBridge.sendBoolean((Boolean) result.iterator().next());
        break;

      case 3:
        jsBridge.sendNamedBoolean("isNativeLoginActive", (Boolean) result.iterator().next());
        break;

      default:
        ErrorLogger.log(new Throwable("Request code not supported: " + requestCode));
    }

    // A successful login reloads the wrapper after the result has been sent.
    if (resultCode == BaseLoginDialogFragment.RESULT_LOGIN_SUCCESS) {
      wrapperFragment.reload();
    }
  }

  @Override
  public void onWebViewReady() {
    // A deep link in the launching intent is sent once the web view can receive it.
    if (DeepLinkUtils.isDeepLink(getIntent())) {
      wrapperFragment.getJsBridge().sendDeepLink(getIntent().getData());
    }

    wrapperFragment.setLaunchAllowed(true);
    // Clears the shared switch that lets results for request codes 1 and 4 reach the notification
    // manager.
    PushNotificationManager.jsResultsEnabled = false;

    updatePushRegistration();

    if (wrapperFragment.isWebViewAvailable()) {
      webViewBinderProvider.get().bind(wrapperFragment.getWebView());
    }

    // The token is broadcast when it has changed or the user is authenticated, and the change flag
    // is then reset.
    if (PushNotificationManager.tokenChanged || authenticated) {
      broadcastTokenChanged();
    }

    PushNotificationManager.tokenChanged = false;
    // Marked pending first, so if fragments cannot be shown now, onResumeFragments shows the
    // wrapper later.
    wrapperShowPending = true;

    if (canShowFragments()) {
      wrapperShowPending = false;
      showWrapperFragment();
    }

    // When the navigator routes natively, both its pending state and the session's pending launch
    // are cleared.
    if (nativeNavigator.shouldRouteToNative(authenticated, hasPendingLaunch)) {
      nativeNavigator.clearPending();
      getUserSession().setPendingLaunch(false);
    }

    // The assets base URL embeds the resolved jurisdiction.
    String assetsUrl = String.format("https://assets.acmebet.%s.example/games-native/", jurisdiction);

    new AssetsLoader(this, assetsUrl).load();

    linkHandler.attach(this);
    // The pending launch is used up by the single routing check above.
    hasPendingLaunch = false;
  }

  @Override
  public void onTokenReceived(String token) {
    PushNotificationManager manager = notificationManagerProvider.get();

    // A usable token is stored in the session and handed to the notification manager; a null or
    // empty token reports SDK_ERROR to the page.
    if (token != null && !token.isEmpty()) {
      getUserSession().setPushToken(token);
      manager.handlePush(wrapperFragment, token);
      return;
    }

    wrapperFragment.getJsBridge().sendError("SDK_ERROR");
  }

  @Override
  public void onNotificationOpened(Bundle extras, String linkType) {
    String link = linkHandler.extractUrl(extras);

    // With no link or no connection, the open is only tracked and not acted on.
    if (link.isEmpty() || !NetworkUtils.isConnected()) {
      trackPushOpened(extras, linkType);
      return;
    }

    switch (StringUtils.normalize(linkType)) {
      case "external":
        if (Patterns.WEB_URL.matcher(link).matches()) {
          ExternalBrowser.open(this, ExternalBrowser.resolve(this), link);
        }
        break;

      case "game":
        // Game links launch after a one-second delay on a Handler bound to the current thread's
        // looper, and only if the link carries the launch action.
        new Handler().postDelayed(() -> {
              handleLaunchAction(link);
            },
            TimeUnit.SECONDS.toMillis(1));
        break;

      case "internal":
        if (Patterns.WEB_URL.matcher(link).matches()) {
          wrapperFragment.navigateTo(link);
        }
        break;

      case "deeplink":
        dispatchDeepLink(extras);
        break;

      default:
        // Unknown types are tracked as "default" and dispatched in the same way as a deep link.
        linkType = "default";
        dispatchDeepLink(extras);
        break;
    }

    // Tracking runs after every handled type, using the link type, which may have been rewritten.
    trackPushOpened(extras, linkType);
  }
}
