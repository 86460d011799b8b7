/*
 * Keeps the last user data from the web app in static fields: apply overwrites every field from
 * one map and the getters read them back. A key missing from the map clears its field to null or
 * false.
 */
package settings;

import java.util.Map;

/**
 * The user data that the web app syncs through {@code syncUserData}, held in memory.
 */
public final class FingerprintSettings {

  private static Long customerId;
  private static String sessionToken;
  private static String locale;
  private static String region;
  private static boolean nativeApp;
  private static boolean optedIn;
  private static boolean enabled;
  private static boolean setupMode;

  private FingerprintSettings() {
  }

  public static synchronized void apply(Map<String, Object> userData) {
    Object id = userData.get("customerId");
    // A JSON number such as 12345.0 gives 12345L and the string "42" gives 42L; a non-numeric
    // string throws NumberFormatException, and since this is the first field written, no field
    // changes.
    customerId = id instanceof Number ? Long.valueOf(((Number) id).longValue())
        : id == null ? null : Long.valueOf(id.toString());
    sessionToken = (String) userData.get("sessionToken");
    locale = (String) userData.get("locale");
    region = (String) userData.get("region");
    // Only a real Boolean true counts; the string "true" or a missing key gives false.
    nativeApp = Boolean.TRUE.equals(userData.get("nativeApp"));
    optedIn = Boolean.TRUE.equals(userData.get("optIn"));
    enabled = Boolean.TRUE.equals(userData.get("fingerprintEnabled"));
    setupMode = Boolean.TRUE.equals(userData.get("fingerprintSetupMode"));
  }

  public static Long getCustomerId() {
    return customerId;
  }

  public static String getSessionToken() {
    return sessionToken;
  }

  public static String getLocale() {
    return locale;
  }

  public static String getRegion() {
    return region;
  }

  public static boolean isNativeApp() {
    return nativeApp;
  }

  public static boolean isOptedIn() {
    return optedIn;
  }

  public static boolean isEnabled() {
    return enabled;
  }

  public static boolean isSetupMode() {
    return setupMode;
  }
}
