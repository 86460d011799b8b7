package util;

import java.util.Locale;

/**
 * Text helpers.
 */
public final class StringUtils {

  private StringUtils() {
  }

  /** Trimmed lower-case text; null gives "". */
  public static String normalize(String text) {
    // ROOT lower-cases "I" to "i" in every device locale.
    return text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
  }
}
