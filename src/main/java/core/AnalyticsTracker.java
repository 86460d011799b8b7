/*
 * Writes analytics events to the Android log as single info lines under one tag, one line per
 * call. Each public method hands an event name and its values to record, which joins them in order
 * with " | ". Values are printed as given, so the log line is the only record of an event.
 */
package core;

import android.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The app's analytics tracker: each event is recorded to the log.
 */
@Singleton
public class AnalyticsTracker {

  private static final String TAG = "AnalyticsTracker";

  @Inject
  public AnalyticsTracker() {
  }

  /**
   * Each value is appended through StringBuilder.append(Object), so a null shows as "null";
   * record("screen", "Home", null) logs "screen | Home | null".
   */
  private void record(String event, Object... values) {
    StringBuilder line = new StringBuilder(event);
    for (Object value : values) {
      line.append(" | ").append(value);
    }
    Log.i(TAG, line.toString());
  }

  /**
   * With no values the line is the event name alone, "initialize".
   */
  public void initialize() {
    record("initialize");
  }

  public void startSession() {
    record("session", "start");
  }

  public void trackScreen(String screenName, String customerId) {
    record("screen", screenName, customerId);
  }

  /**
   * The labels are joined into one value first, so trackEvent("tap", "a", "b") logs "event | tap |
   * a | b", and with no labels the line ends in an empty value: "event | tap | ".
   */
  public void trackEvent(String action, String... labels) {
    record("event", action, String.join(" | ", labels));
  }

  public void trackOpened(String action, String label, String dimension) {
    record("opened", action, label, dimension);
  }

  public void trackUrbanEvent(String action, String category, String subCategory, String type, String rawType,
      String platform) {
    record("urban", action, category, subCategory, type, rawType, platform);
  }

  public void trackRegistration(String userName, String sourceId, String countryCode, String language,
      String action) {
    record("registration", userName, sourceId, countryCode, language, action);
  }

  /**
   * The amount is printed by Java's double formatting, so 10 appears as "10.0".
   */
  public void trackFirstDeposit(double amount, String currency, String sourceId, String countryCode,
      String language, String action, String eventAction) {
    record("first deposit", amount, currency, sourceId, countryCode, language, action, eventAction);
  }

  public void trackDeposit(double amount, String currency, String sourceId, String countryCode, String language,
      String action, String eventAction) {
    record("deposit", amount, currency, sourceId, countryCode, language, action, eventAction);
  }

  /**
   * Only logs the flag; no shown code reads it back to stop later events.
   */
  public void setTrackingEnabled(boolean enabled) {
    record("tracking", enabled);
  }

  public void setPersonalisationEnabled(boolean enabled) {
    record("personalisation", enabled);
  }
}
