/*
 * Forwards registration and deposit events from page JavaScript to the activity's analytics
 * tracker, each method passing its arguments through unchanged.
 */
package com.dalribex.wrapper.js;

import android.webkit.JavascriptInterface;

import com.dalribex.ui.MainActivity;

import provider.ActivityProvider;

import core.AnalyticsTracker;

//javascript interface for registrations and depositings
public final class MarketingApi {

    private final AnalyticsTracker tracker;

    public MarketingApi(ActivityProvider activityProvider) {
        // The provided activity must be a MainActivity, otherwise this cast throws; the tracker is
        // fetched once here and reused by every later call.
        tracker = ((MainActivity) activityProvider.getActivity()).getController();
    }

    @JavascriptInterface
    public void trackLoginEvent(String eventAction, String sourceId, String clientId, String action) {
    }

    @JavascriptInterface
    public void trackRegistrationEvent(String userName, String sourceId, String countryCode, String language, String action) {
        tracker.trackRegistration(userName, sourceId, countryCode, language, action);
    }

    @JavascriptInterface
    public void trackFirstDepositEvent(double amount, String currency, String sourceId, String countryCode, String language, String action, String eventAction) {
        // First deposits and repeat deposits go to separate tracker methods that take the same
        // argument list.
        tracker.trackFirstDeposit(amount, currency, sourceId, countryCode, language, action, eventAction);
    }

    @JavascriptInterface
    public void trackDepositEvent(double amount, String currency, String sourceId, String countryCode, String language, String action, String eventAction) {
        tracker.trackDeposit(amount, currency, sourceId, countryCode, language, action, eventAction);
    }

}
