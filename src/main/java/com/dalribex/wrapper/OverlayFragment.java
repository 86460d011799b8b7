package com.dalribex.wrapper;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import games.NativeHost;

import mg.ErrorLogger;

/**
 * A game shown over the wrapper in its own WebView, loaded with the request headers it was opened
 * with. {@link #factory} recognises game links and opens them through the host.
 */
public class OverlayFragment extends Fragment {

  /** Replaced by {@code games.AssetsLoader} once the web app is ready; until then games cannot open. */
  public static Factory factory = new Factory(null, null);

  private WebView webView;
  private String url;
  private Map<String, String> headers;
  /**
   * Kept here so a visibility set before the view exists is applied in onCreateView.
   */
  private int visibility = View.VISIBLE;

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    webView = new WebView(requireContext());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.setWebViewClient(new WebViewClient());
    webView.setVisibility(visibility);
    // A URL given before the view was created is loaded here.
    if (url != null) {
      webView.loadUrl(url, headers);
    }
    return webView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The WebView dies with the view; the next onCreateView builds a new one and reloads the
    // stored URL and headers.
    webView.destroy();
    webView = null;
  }

  /** Loads the game now, or as soon as the view exists. */
  public void loadUrl(String url, Map<String, String> headers) {
    this.url = url;
    // Copied so later changes to the caller's map do not reach reloads; a null map becomes an
    // empty one.
    this.headers = headers == null ? new HashMap<>() : new HashMap<>(headers);
    if (webView != null) {
      webView.loadUrl(url, this.headers);
    }
  }

  public boolean isShowing() {
    // The fragment can be added and shown while its WebView is set invisible; that does not count
    // as showing.
    return isAdded() && !isHidden() && visibility == View.VISIBLE;
  }

  public void setVisibility(int visibility) {
    this.visibility = visibility;
    if (webView != null) {
      webView.setVisibility(visibility);
    }
  }

  public int getVisibility() {
    return visibility;
  }

  /**
   * Game links: a link is a game link for an action when one of its path segments is that action
   * (for example .../launch?gameId=42). Relative links are resolved against the games' assets
   * address.
   */
  public static class Factory {

    /**
     * A weak reference, so the factory, held in a static field, does not keep the host alive.
     */
    private final WeakReference<NativeHost> host;
    private final Uri assetsUrl;

    public Factory(NativeHost host, String assetsUrl) {
      this.host = new WeakReference<>(host);
      this.assetsUrl = assetsUrl == null ? null : Uri.parse(assetsUrl);
    }

    public boolean matchesAction(String url, String action) {
      // The action must be a whole path segment: launch matches /games/launch?gameId=42 but not
      // /games/launcher.
      return url != null && Uri.parse(url).getPathSegments().contains(action);
    }

    /** Opens the game of a matching link through the host, with the headers and the launching page as referrer. */
    public void launchWithHeaders(String referrer, String url, String action, Map<String, String> headers) {
      if (!matchesAction(url, action)) {
        return;
      }
      NativeHost nativeHost = host.get();
      // Once the host has been collected, the attempt is only logged.
      if (nativeHost == null) {
        ErrorLogger.log(new IllegalStateException("No host to open the game " + url));
        return;
      }
      // The caller's map is copied, so the Referer added here stays out of it. The headers must
      // not be null.
      Map<String, String> gameHeaders = new HashMap<>(headers);
      if (referrer != null && !gameHeaders.containsKey("Referer")) {
        gameHeaders.put("Referer", referrer);
      }
      Uri gameUri = resolve(url);
      nativeHost.openOverlay(gameId(gameUri), gameUri.toString(), gameHeaders);
    }

    private Uri resolve(String url) {
      Uri uri = Uri.parse(url);
      if (uri.isAbsolute() || assetsUrl == null) {
        return uri;
      }
      return Uri.parse(URI.create(assetsUrl.toString()).resolve(url).toString());
    }

    private static String gameId(Uri gameUri) {
      // getQueryParameter throws on opaque URIs, hence the check. ...?gameId=42 gives 42, and
      // .../launch/42 falls back to 42.
      String gameId = gameUri.isHierarchical() ? gameUri.getQueryParameter("gameId") : null;
      return gameId != null ? gameId : gameUri.getLastPathSegment();
    }

    public OverlayFragment createFragment() {
      return new OverlayFragment();
    }

    public String fragmentTag() {
      return "TAG_OVERLAY_FRAGMENT";
    }
  }
}
