package webclient;

import android.webkit.WebResourceRequest;

/**
 * Events of the wrapper's WebView that its host acts on.
 */
public interface WebViewListener {

  void onWebViewReady();

  void onWrapperUrlChanged();

  void interceptRequest(WebResourceRequest request);
}
