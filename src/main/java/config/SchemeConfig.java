package config;

/**
 * The URI schemes besides web URLs that the web app may open in another app.
 */
public final class SchemeConfig {

  /**
   * Scheme names are given without the trailing colon.
   */
  public static final String[] schemes = {"mailto", "tel", "sms", "market", "whatsapp", "fb-messenger"};

  private SchemeConfig() {
  }
}
