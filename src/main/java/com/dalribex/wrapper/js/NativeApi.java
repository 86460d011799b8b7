/*
 * Lets page JavaScript drive the native side by parsing JSON strings into maps, storing values in
 * the user session and telling the web bridge about each change. JavaScript interface methods run
 * off the main thread, so every bridge call is posted with runOnUiThread, while callbacks and
 * session writes happen on the calling thread. Links are opened only when they look like web URLs
 * or use a configured scheme.
 */
package com.dalribex.wrapper.js;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Patterns;
import android.webkit.JavascriptInterface;

import com.dalribex.ui.base.BaseActivity;
import com.dalribex.wrapper.WebAppContext;
import com.squareup.moshi.JsonEncodingException;

import util.CookieUtils;
import util.DeepLinkUtils;
import util.JsonUtils;
import util.ErrorReporter;

import java.io.EOFException;
import java.util.Arrays;
import java.util.Map;

import bridge.WebAppBridge;

import config.SchemeConfig;

import core.LoginSessionHelper;

import settings.FingerprintSettings;

public final class NativeApi {

    private final Activity activity;
    private final WebAppBridge bridge;
    private final LoginSessionHelper preferences;
    private final NativeCallbacks callbacks;

    public NativeApi(WebAppContext context, NativeCallbacks callbacks) {
        this.activity = context.getActivity();
        this.bridge = context.getBridge();
        this.callbacks = callbacks;

        // The activity must be a BaseActivity; the session object fetched here is shared by all
        // methods below.
        preferences = ((BaseActivity) activity).getUserSession();
    }

    @JavascriptInterface
    public void syncUserData(String userData) throws JsonEncodingException, EOFException {
        Map<String, Object> data = JsonUtils.parseMap(userData);
        FingerprintSettings.apply(data);
        // A missing username stores null; a non-string value throws ClassCastException.
        preferences.setUsername((String) data.get("username"));

        // The bridge notice is only queued here, so callbacks.onUserDataSynced may run before it.
        activity.runOnUiThread(bridge::notifyUserDataSynced);
        callbacks.onUserDataSynced();
    }

    @JavascriptInterface
    public void syncDeviceSettings(String deviceSettings) throws JsonEncodingException, EOFException {
        Map<String, Object> settings = JsonUtils.parseMap(deviceSettings);

        // Only one key is handled per call: if both are present, localeCode wins and nativeLogin
        // is ignored.
        if (settings.containsKey("localeCode")) {
            preferences.setLocaleCode((String) settings.get("localeCode"));
            callbacks.onLocaleUpdated();
            activity.runOnUiThread(bridge::notifyLocaleChanged);
        } else if (settings.containsKey("nativeLogin")) {
            // The value must be a JSON boolean; anything else fails this unboxing cast.
            final boolean enabled = (boolean) settings.get("nativeLogin");
            activity.runOnUiThread(() -> setNativeLoginEnabled(enabled));
        }
    }

    @JavascriptInterface
    public void setActiveCookieConsentCategories(String[] categories) {
        // Any consent update marks the session active.
        if (!preferences.isSessionActive()) {
            preferences.setSessionActive(true);
        }

        // The whole list is judged at once: the stored consent is the string "enabled" only when
        // CookieUtils.isAllEnabled returns true, otherwise "disabled".
        final String value = CookieUtils.isAllEnabled(Arrays.asList(categories)) ? "enabled" : "disabled";
        preferences.setCookieConsent(value);

        activity.runOnUiThread(bridge::notifyCookieConsentChanged);
    }

    @JavascriptInterface
    public void showRateMyApp() {

    }

    @JavascriptInterface
    public void setWebAppReady() {
        activity.runOnUiThread(bridge::notifyWebAppReady);
    }

    @JavascriptInterface
    public void setWebAppError() {
        ErrorReporter.reportError(activity);
    }

    @JavascriptInterface
    public void shareMessage(String message) {
        activity.runOnUiThread(() -> shareText(message));
    }

    @JavascriptInterface
    public void openMessenger(String link) {
        activity.runOnUiThread(() -> sendToMessenger(link));
    }

    @JavascriptInterface
    public void openNativeApplication(String packageName, String playStoreUrl) {
        // Returns null when the package is not installed or has no launchable activity.
        Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);

        if (launchIntent != null) {
            activity.startActivity(launchIntent);
        } else {
            // No launchable app for the package -> open the fallback link
            openExternalLink(playStoreUrl);
        }
    }

    @JavascriptInterface
    public void launchNativeLogin() {
        activity.runOnUiThread(bridge::startNativeLogin);
    }

    @JavascriptInterface
    public void openExternalLink(String link) {
        // A link passes if it matches WEB_URL or its scheme is in SchemeConfig.schemes; anything
        // else is dropped silently.
        if (!Patterns.WEB_URL.matcher(link).matches() && !isAllowedScheme(link)) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The intent is started only when DeepLinkUtils.canHandleIntent agrees; otherwise the call
        // does nothing.
        if (DeepLinkUtils.canHandleIntent(activity, intent)) {
            activity.startActivity(intent);
        }
    }

    /**
     * Scheme comparison is exact and case-sensitive; a link without a scheme parses to a null
     * scheme and matches nothing.
     */
    private boolean isAllowedScheme(String url) {
        for (String scheme : SchemeConfig.schemes) {
            if (scheme.equals(Uri.parse(url).getScheme())){
                return true;
            }
        }
        return false;
    }

    private void sendToMessenger(String message) {
        bridge.openMessenger(message);
    }

    private void shareText(String message) {
        bridge.shareText(message);
    }

    private void setNativeLoginEnabled(boolean enabled) {
        bridge.setNativeLoginEnabled(enabled);
    }
}
