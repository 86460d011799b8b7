/*
 * Drives the wrapper screen end to end: each test launches MainActivity against local servers with
 * the jurisdiction handler reset. It then reaches the WebView inside the wrapper fragment and the
 * JavaScript interfaces registered on it, calling them as the page's script would. Loaded URLs,
 * evaluated scripts, cookies, started intents and added fragments are checked. AppStart.settle is
 * called between an action and the assertions on its effects. Tests that need a visible page call
 * setWebAppReady first, because the fragment stays hidden until then.
 */
package com.dalribex.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.CookieManager;
import android.view.WindowManager;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.dalribex.AppStart;
import com.dalribex.ui.MainActivity;
import com.dalribex.wrapper.js.MarketingApi;
import com.dalribex.wrapper.js.NativeApi;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.JurisdictionHandler;

@RunWith(RobolectricTestRunner.class)
public class WrapperScreenTest {

  private HttpServer server;

  @Before
  public void setUp() throws Exception {
    server = AppStart.startServers();
    // The handler keeps its country, failure flag and request count in static state, so it is
    // reset before each launch; the exact count of 1 in loadsResolvedUrlWithSsoCookie depends on
    // this.
    JurisdictionHandler.reset();
  }

  @After
  public void tearDown() throws Exception {
    AppStart.close();
    AppStart.stopServers(server);
  }

  /**
   * Looks the wrapper up by tag on every call rather than caching it; the cast fails if that tag
   * holds another fragment type.
   */
  private static WrapperFragment wrapper(MainActivity activity) {
    return (WrapperFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_WRAPPER_FRAGMENT");
  }

  /**
   * Returns the object registered on the wrapper's WebView under the name NativeApi, the same
   * instance the page's script would call.
   */
  private static NativeApi nativeApi(MainActivity activity) {
    return (NativeApi) shadowOf(wrapper(activity).getWebView()).getJavascriptInterface("NativeApi");
  }

  @Test
  public void loadsResolvedUrlWithSsoCookie() throws Exception {
    // With country IT and a stored login token, launch must load the Italian sportsbook URL and
    // set an ssoid cookie carrying the token for that URL. It must also query the jurisdiction
    // service exactly once.
    JurisdictionHandler.setCountry("IT");
    // commit writes synchronously, so the token is stored before AppStart.launch runs.
    RuntimeEnvironment.getApplication().getSharedPreferences("login_session", Context.MODE_PRIVATE)
        .edit().putString("token", "tok123").commit();
    MainActivity activity = AppStart.launch();
    AppStart.settle();
    WebView webView = wrapper(activity).getWebView();
    assertEquals("https://www.sportsbook.it/sportsbook", shadowOf(webView).getLastLoadedUrl());
    assertTrue(CookieManager.getInstance().getCookie("https://www.sportsbook.it/sportsbook").contains("ssoid=tok123"));
    assertEquals(1, JurisdictionHandler.getRequestCount());
  }

  @Test
  public void fallsBackToDefaultsWhenServiceFails() throws Exception {
    // When the jurisdiction service fails, the wrapper still loads a default sportsbook URL
    // instead of nothing.
    JurisdictionHandler.setFailing(true);
    MainActivity activity = AppStart.launch();
    AppStart.settle();
    assertEquals("https://www.bookmaker.example/sportsbook", shadowOf(wrapper(activity).getWebView()).getLastLoadedUrl());
  }

  @Test
  public void readyShowsFragmentAndNativeApiCalls() throws Exception {
    MainActivity activity = AppStart.launch();
    AppStart.settle();
    WrapperFragment wrapper = wrapper(activity);
    // Settling alone does not show the fragment; it stays hidden until setWebAppReady below.
    assertTrue(wrapper.isHidden());
    NativeApi api = nativeApi(activity);

    // The JSON fields reach app state: customerId 42 becomes the fingerprint customer id, and the
    // wrapper reports ready for update.
    api.syncUserData("{\"customerId\":42,\"sessionToken\":\"s1\",\"locale\":\"en_GB\",\"nativeApp\":false,\"optIn\":true}");
    AppStart.settle();
    assertEquals(Long.valueOf(42), settings.FingerprintSettings.getCustomerId());
    assertTrue(wrapper.isReadyForUpdate());

    api.setWebAppReady();
    AppStart.settle();
    assertFalse(wrapper.isHidden());

    // A localeCode key replaces the session locale, it_IT here; the nativeLogin key of the same
    // call is checked further down.
    api.syncDeviceSettings("{\"localeCode\":\"it_IT\"}");
    AppStart.settle();
    assertEquals("it_IT", activity.getUserSession().getLocale());

    // Opt-in follows the consent categories: with performance among the four categories analytics
    // is on, and with only necessary it turns off again.
    api.setActiveCookieConsentCategories(new String[] {"necessary", "performance", "functional", "targeting"});
    assertTrue(activity.getUserSession().isAnalyticsOptedIn());
    api.setActiveCookieConsentCategories(new String[] {"necessary"});
    assertFalse(activity.getUserSession().isAnalyticsOptedIn());

    // getNextStartedActivity consumes each started intent, so every check sees only the intent
    // started by the call just before it.
    api.shareMessage("hello");
    AppStart.settle();
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

    api.openMessenger("https://link");
    AppStart.settle();
    assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

    // external link only with a handler
    api.openExternalLink("ftp://x/y");
    // Neither the ftp link nor the https link starts anything until the package manager has an
    // activity whose filter accepts VIEW on https with the default category.
    assertNull(shadowOf(activity).getNextStartedActivity());
    api.openExternalLink("https://www.example.com/a");
    assertNull(shadowOf(activity).getNextStartedActivity());
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addDataScheme("https");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    ComponentName browser = new ComponentName("com.browser", "com.browser.Main");
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
    api.openExternalLink("https://www.example.com/a");
    assertEquals("https://www.example.com/a", shadowOf(activity).getNextStartedActivity().getDataString());

    // For a package that is not installed, the second argument, a store URL, is opened in its
    // place.
    api.openNativeApplication("com.not.installed", "https://play.example/app");
    assertEquals("https://play.example/app", shadowOf(activity).getNextStartedActivity().getDataString());

    // nativeLogin true causes a script mentioning isNativeLoginActive to be evaluated in the page.
    api.syncDeviceSettings("{\"nativeLogin\":true}");
    AppStart.settle();
    assertTrue(shadowOf(wrapper.getWebView()).getLastEvaluatedJavascript().contains("isNativeLoginActive"));

    api.launchNativeLogin();
    AppStart.settle();
    assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("TAG_LOGIN_DIALOG_FRAGMENT"));
  }

  @Test
  public void gameOverlayOpensWithHeadersAndBackHidesIt() throws Exception {
    MainActivity activity = AppStart.launch();
    AppStart.settle();
    nativeApi(activity).setWebAppReady();
    AppStart.settle();

    // launchGame adds the overlay fragment, whose view is a WebView loading the game URL with the
    // sportsbook URL as Referer header.
    activity.launchGame("https://games.example/launch?gameId=7");
    AppStart.settle();
    OverlayFragment overlay = (OverlayFragment) activity.getSupportFragmentManager().findFragmentByTag("TAG_OVERLAY_FRAGMENT");
    assertNotNull(overlay);
    WebView game = (WebView) overlay.getView();
    assertEquals("https://games.example/launch?gameId=7", shadowOf(game).getLastLoadedUrl());
    assertEquals("https://www.sportsbook.com/sportsbook", shadowOf(game).getLastAdditionalHttpHeaders().get("Referer"));
    assertTrue(overlay.isShowing());

    // Back while the overlay shows closes it and removes the fragment instead of navigating the
    // wrapper.
    activity.onBackPressed();
    AppStart.settle();
    assertFalse(overlay.isShowing());
    assertNull(activity.getSupportFragmentManager().findFragmentByTag("TAG_OVERLAY_FRAGMENT"));
  }

  @Test
  public void interceptedLaunchRequestOpensOverlay() throws Exception {
    MainActivity activity = AppStart.launch();
    AppStart.settle();
    nativeApi(activity).setWebAppReady();
    AppStart.settle();
    WebView webView = wrapper(activity).getWebView();
    // A hand-built request for a casino launch URL, not for the main frame, so the client can be
    // called directly.
    android.webkit.WebResourceRequest request = new android.webkit.WebResourceRequest() {
      public Uri getUrl() { return Uri.parse("https://games.example/casino/launch?gameId=9"); }
      public boolean isForMainFrame() { return false; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
    };
    // shouldInterceptRequest is called on a separate thread, as WebView calls it off the main
    // thread; join waits for it and settle then lets the overlay appear.
    Thread t = new Thread(() -> shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request));
    t.start();
    t.join();
    AppStart.settle();
    assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("TAG_OVERLAY_FRAGMENT"));
  }

  @Test
  public void backGoesThroughHistoryAndDeepLinks() throws Exception {
    MainActivity activity = AppStart.launch();
    AppStart.settle();
    nativeApi(activity).setWebAppReady();
    AppStart.settle();
    WebView webView = wrapper(activity).getWebView();
    // With two history entries, back calls goBack once on the WebView instead of leaving the
    // activity.
    shadowOf(webView).pushEntryToHistory("https://www.sportsbook.com/sportsbook");
    shadowOf(webView).pushEntryToHistory("https://www.sportsbook.com/sportsbook/football");
    activity.onBackPressed();
    assertEquals(1, shadowOf(webView).getGoBackInvocations());

    // An https VIEW intent for the sportsbook host is loaded in the wrapper and becomes its
    // current URL. A custom-scheme link is instead handed to the page through an onDeepLink script
    // call.
    Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sportsbook.com/sportsbook/promo"));
    activity.onNewIntent(redirect);
    assertEquals("https://www.sportsbook.com/sportsbook/promo", shadowOf(webView).getLastLoadedUrl());
    assertEquals("https://www.sportsbook.com/sportsbook/promo", wrapper(activity).getCurrentUrl());

    activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sportsbook://event/1")));
    assertTrue(shadowOf(webView).getLastEvaluatedJavascript(), shadowOf(webView).getLastEvaluatedJavascript().contains("onDeepLink(\"sportsbook://event/1\")"));
  }

  @Test
  public void accountPageIsSecuredWhenTheScreenIsLeft() throws Exception {
    MainActivity activity = AppStart.launch();
    AppStart.settle();
    // Once an account page has been loaded, closing the app must leave FLAG_SECURE set on the
    // window.
    wrapper(activity).loadUrl("https://myaccount.acmebet.com/summary");

    AppStart.close();

    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
  }

  @Test
  public void marketingEventsReachTracker() throws Exception {
    MainActivity activity = AppStart.launch();
    AppStart.settle();
    MarketingApi api = (MarketingApi) shadowOf(wrapper(activity).getWebView()).getJavascriptInterface("MarketingApi");
    // The log is cleared so the lines checked below come only from the two calls; the deposit
    // amount 12.5 must appear among them.
    ShadowLog.clear();
    api.trackRegistrationEvent("user", "src", "GB", "en", "registered");
    api.trackDepositEvent(12.5, "GBP", "src", "GB", "en", "deposit", "ev");
    String log = ShadowLog.getLogsForTag("AnalyticsTracker").toString();
    assertTrue(log, log.contains("registration | user"));
    assertTrue(log, log.contains("12.5"));
  }

  @Test
  public void notificationOpenedOnAReadyScreenIsHandledAtOnce() throws Exception {
    MainActivity activity = AppStart.launch();
    AppStart.settle();
    nativeApi(activity).setWebAppReady();
    AppStart.settle();
    WebView webView = wrapper(activity).getWebView();

    // On a screen already marked ready, an intent with push extras and linkType internal loads its
    // uri at once, without a further settle.
    Intent opened = new Intent(activity, MainActivity.class)
        .putExtra("_mId", "12").putExtra("_dId", "d1")
        .putExtra("uri", "https://www.sportsbook.com/sportsbook/offers").putExtra("linkType", "internal");
    activity.onNewIntent(opened);
    assertEquals("https://www.sportsbook.com/sportsbook/offers", shadowOf(webView).getLastLoadedUrl());
  }
}
