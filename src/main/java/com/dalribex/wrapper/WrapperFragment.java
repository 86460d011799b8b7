package com.dalribex.wrapper;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.dalribex.ui.base.BaseActivity;
import com.dalribex.wrapper.js.JsBridge;
import com.dalribex.wrapper.js.MarketingApi;
import com.dalribex.wrapper.js.NativeApi;
import com.dalribex.wrapper.js.NativeCallbacks;

import java.util.HashMap;
import java.util.Map;

import bridge.WebAppBridge;

import provider.ActivityProvider;

import util.LocaleUtils;

import webclient.WebViewListener;

/**
 * Shows the web app in a WebView. The page reaches the app through the JavaScript interfaces
 * "NativeApi" and "MarketingApi"; the app reaches the page through {@link #getJsBridge()}. URL
 * changes and the requests the page makes are passed to the host ({@link WebViewListener}).
 */
public class WrapperFragment extends Fragment implements NativeCallbacks {

  public static final String NATIVE_API = "NativeApi";
  public static final String MARKETING_API = "MarketingApi";

  private WebView webView;
  private JsBridge jsBridge;
  private String currentUrl;
  private String pendingUrl;
  /**
   * These three are read on WebView threads and written from JavaScript-thread callbacks, hence
   * volatile.
   */
  private volatile String languageTag;
  private volatile boolean launchAllowed;
  private volatile boolean userDataSynced;

  public static WrapperFragment newInstance() {
    return new WrapperFragment();
  }

  @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    BaseActivity activity = (BaseActivity) requireActivity();
    // Read once here; onLocaleUpdated refreshes it for later loads.
    languageTag = languageTag(activity.getUserSession().getLocale());

    // Created in onCreate and destroyed only in onDestroy, so the page survives re-creation of the
    // view.
    webView = new WebView(activity);
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    webView.setWebViewClient(new WrapperWebViewClient());

    WebAppBridge bridge = new WebAppBridge(activity, this);
    // The page calls these as window.NativeApi and window.MarketingApi; the names must match the
    // web app.
    webView.addJavascriptInterface(new NativeApi(new WebAppContext(activity, bridge), this), NATIVE_API);
    webView.addJavascriptInterface(new MarketingApi(new ActivityProvider(activity)), MARKETING_API);

    jsBridge = new JsBridge(webView);

    // A URL requested before onCreate waited in pendingUrl and loads now.
    if (pendingUrl != null) {
      loadUrl(pendingUrl);
      pendingUrl = null;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // On view re-creation the same WebView can still sit in its old parent, and a view can have
    // only one parent.
    if (webView.getParent() != null) {
      ((ViewGroup) webView.getParent()).removeView(webView);
    }
    return webView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    webView.destroy();
    webView = null;
  }

  private static String languageTag(String localeCode) {
    return localeCode == null ? null : LocaleUtils.toLocale(localeCode).toLanguageTag();
  }

  private WebViewListener listener() {
    // Null when the activity does not implement WebViewListener or the fragment is detached.
    return getActivity() instanceof WebViewListener ? (WebViewListener) getActivity() : null;
  }

  public WebView getWebView() {
    return webView;
  }

  public JsBridge getJsBridge() {
    return jsBridge;
  }

  /** Loads the URL, in the language the user chose when there is one; before the WebView exists, once it does. */
  public void loadUrl(String url) {
    // currentUrl changes even when the load is deferred.
    currentUrl = url;
    if (webView == null) {
      pendingUrl = url;
      return;
    }
    Map<String, String> headers = new HashMap<>();
    // Without a stored locale no Accept-Language is sent; a new locale only affects later loads.
    if (languageTag != null) {
      headers.put("Accept-Language", languageTag);
    }
    webView.loadUrl(url, headers);
  }

  /** Opens a link of the web app in the wrapper. */
  public void navigateTo(String url) {
    loadUrl(url);
  }

  public void reload() {
    if (webView != null) {
      webView.reload();
    }
  }

  public String getCurrentUrl() {
    return currentUrl;
  }

  public void setCurrentUrl(String url) {
    currentUrl = url;
  }

  public boolean isWebViewAvailable() {
    return webView != null;
  }

  /** Added to the activity and not hidden. */
  public boolean isStackAttached() {
    return isAdded() && !isHidden();
  }

  /** The page has synced its user data, so it runs and needs no new wrapper URL. */
  public boolean isReadyForUpdate() {
    return userDataSynced;
  }

  /** Whether the page's requests may launch games. */
  public void setLaunchAllowed(boolean allowed) {
    launchAllowed = allowed;
  }

  @Override
  public void onUserDataSynced() {
    userDataSynced = true;
  }

  @Override
  public void onLocaleUpdated() {
    BaseActivity activity = (BaseActivity) getActivity();
    if (activity != null) {
      languageTag = languageTag(activity.getUserSession().getLocale());
    }
  }

  private final class WrapperWebViewClient extends WebViewClient {

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
      super.doUpdateVisitedHistory(view, url, isReload);
      // Taken from history, so in-page navigation also updates currentUrl.
      currentUrl = url;
      WebViewListener listener = listener();
      if (listener != null) {
        listener.onWrapperUrlChanged();
      }
    }

    /** Runs on a WebView thread. */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      WebViewListener listener = listener();
      // Requests reach the host only after setLaunchAllowed(true); until then the flag is false.
      if (launchAllowed && listener != null) {
        listener.interceptRequest(request);
      }
      // The default client result is null, so the WebView always loads the request itself.
      return super.shouldInterceptRequest(view, request);
    }
  }
}
