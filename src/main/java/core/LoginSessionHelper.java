/*
 * Keeps login session values in the private SharedPreferences file "login_session", one key per
 * value, behind typed getters and setters. String values go through get and put; booleans are read
 * and written directly. Every write uses apply, so it is saved in the background but visible to
 * reads in this process at once. Several methods are aliases: getSsoId and getSessionId both
 * return the session token, setPushToken forwards to saveToken, shouldRefreshPush repeats
 * isRegistrationPending and isFirstTimeSetup repeats isFirstSetup.
 */
package core;

import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The login session store, kept in SharedPreferences.
 */
@Singleton
public class LoginSessionHelper {

  private static final String KEY_LOCALE = "locale";
  private static final String KEY_TOKEN = "token";
  private static final String KEY_PUSH_TOKEN = "push_token";
  private static final String KEY_SESSION_ACTIVE = "session_active";
  private static final String KEY_COOKIE_CONSENT = "cookie_consent";
  private static final String KEY_OPT_IN_STATUS = "opt_in_status";
  private static final String KEY_PRODUCTION_URI = "production_uri";
  private static final String KEY_COUNTRY_CODE = "country_code";
  private static final String KEY_JURISDICTION = "jurisdiction";
  private static final String KEY_REGION = "region";
  private static final String KEY_PENDING_LAUNCH = "pending_launch";
  private static final String KEY_FINGERPRINT_PIN = "fingerprint_pin";
  private static final String KEY_USERNAME = "username";
  private static final String KEY_LOGIN_METHOD = "login_method";
  private static final String KEY_FIRST_SETUP = "first_setup";
  private static final String KEY_ADVERTISING_ID = "advertising_id";

  private final SharedPreferences preferences;

  @Inject
  public LoginSessionHelper(Context context) {
    preferences = context.getSharedPreferences("login_session", Context.MODE_PRIVATE);
  }

  /**
   * Returns null when the key was never stored or was removed.
   */
  private String get(String key) {
    return preferences.getString(key, null);
  }

  private void put(String key, String value) {
    // A null value removes the key, so setToken(null) makes getToken return null again.
    preferences.edit().putString(key, value).apply();
  }

  public String getLocale() {
    return get(KEY_LOCALE);
  }

  public void setLocaleCode(String localeCode) {
    put(KEY_LOCALE, localeCode);
  }

  public String getToken() {
    return get(KEY_TOKEN);
  }

  public void setToken(String token) {
    put(KEY_TOKEN, token);
  }

  public String getSsoId() {
    return getToken();
  }

  public String getSessionId() {
    return getToken();
  }

  /**
   * Stores the push token under its own key, apart from the session token of setToken.
   */
  public void saveToken(String pushToken) {
    put(KEY_PUSH_TOKEN, pushToken);
  }

  public void setPushToken(String pushToken) {
    saveToken(pushToken);
  }

  /**
   * Reads the stored flag, false until setSessionActive writes one.
   */
  public boolean isSessionActive() {
    return preferences.getBoolean(KEY_SESSION_ACTIVE, false);
  }

  /**
   * Ignores the stored flag and checks only the given token: null or "" gives false, "abc" gives
   * true.
   */
  public boolean isSessionActive(String sessionToken) {
    return sessionToken != null && !sessionToken.isEmpty();
  }

  public void setSessionActive(boolean active) {
    preferences.edit().putBoolean(KEY_SESSION_ACTIVE, active).apply();
  }

  public boolean hasActiveSession() {
    return isSessionActive();
  }

  public void setCookieConsent(String consent) {
    put(KEY_COOKIE_CONSENT, consent);
  }

  public boolean isAnalyticsOptedIn() {
    // Only the exact stored value "enabled" counts as opted in; any other value, or none, gives
    // false.
    return "enabled".equals(get(KEY_COOKIE_CONSENT));
  }

  public boolean hasOptedIn() {
    // True once any status has been stored, whatever its value.
    return get(KEY_OPT_IN_STATUS) != null;
  }

  public void setOptInStatus(String status) {
    put(KEY_OPT_IN_STATUS, status);
  }

  public void setProductionUri(String uri) {
    put(KEY_PRODUCTION_URI, uri);
  }

  /**
   * Returns what setProductionUri stored, or null.
   */
  public String getLaunchUrl() {
    return get(KEY_PRODUCTION_URI);
  }

  public void setCountryCode(String countryCode) {
    put(KEY_COUNTRY_CODE, countryCode);
  }

  public void setJurisdiction(String jurisdiction) {
    put(KEY_JURISDICTION, jurisdiction);
  }

  public void setRegion(String region) {
    put(KEY_REGION, region);
  }

  public void setPendingLaunch(boolean pending) {
    preferences.edit().putBoolean(KEY_PENDING_LAUNCH, pending).apply();
  }

  /** A stored push token is waiting to be registered with the web app. */
  public boolean isRegistrationPending() {
    return get(KEY_PUSH_TOKEN) != null;
  }

  public boolean shouldRefreshPush() {
    return isRegistrationPending();
  }

  public String getFingerprintPin() {
    return get(KEY_FINGERPRINT_PIN);
  }

  public void setFingerprintPin(String pin) {
    put(KEY_FINGERPRINT_PIN, pin);
  }

  public String getUsername() {
    return get(KEY_USERNAME);
  }

  public void setUsername(String username) {
    put(KEY_USERNAME, username);
  }

  /** Records the login method; the first one recorded marks the first setup. */
  public void setLoginMethod(String method) {
    // The first-setup flag is computed from the method stored before this write: the first call
    // finds none and stores true, every later call stores false.
    preferences.edit()
        .putBoolean(KEY_FIRST_SETUP, get(KEY_LOGIN_METHOD) == null)
        .putString(KEY_LOGIN_METHOD, method)
        .apply();
  }

  public boolean hasLoginMethod() {
    return get(KEY_LOGIN_METHOD) != null;
  }

  public boolean isFirstSetup() {
    // Defaults to true while no login method has been recorded.
    return preferences.getBoolean(KEY_FIRST_SETUP, true);
  }

  public boolean isFirstTimeSetup() {
    return isFirstSetup();
  }

  public void setAdvertisingId(String advertisingId) {
    put(KEY_ADVERTISING_ID, advertisingId);
  }
}
