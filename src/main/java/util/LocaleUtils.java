package util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the locale the user chose in the web app to the app's resources.
 */
public final class LocaleUtils {

  private LocaleUtils() {
  }

  /** The locale of a code such as "en_GB", "en-GB" or "it"; the device locale when there is none. */
  public static Locale toLocale(String code) {
    if (code == null || code.trim().isEmpty()) {
      return Locale.getDefault();
    }
    // forLanguageTag only takes hyphens, so "en_GB" becomes "en-GB". A tag that yields no language
    // falls back to the device locale.
    Locale locale = Locale.forLanguageTag(code.trim().replace('_', '-'));
    return locale.getLanguage().isEmpty() ? Locale.getDefault() : locale;
  }

  /** A context whose resources use the locale. */
  public static Context wrapContext(Context base, Locale locale) {
    // Copied so the base configuration is left unchanged.
    Configuration configuration = new Configuration(base.getResources().getConfiguration());
    configuration.setLocale(locale);
    // Only the returned context uses the locale; the base's resources are untouched.
    return base.createConfigurationContext(configuration);
  }

  /** Makes the locale the default and the locale of the context's resources; returns the new configuration. */
  public static Configuration applyLocale(Context context, Locale locale) {
    // This changes the default for the whole process, so formatting everywhere follows it.
    Locale.setDefault(locale);
    Resources resources = context.getResources();
    Configuration configuration = new Configuration(resources.getConfiguration());
    configuration.setLocale(locale);
    // Updates the context's resources in place.
    resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    return configuration;
  }
}
