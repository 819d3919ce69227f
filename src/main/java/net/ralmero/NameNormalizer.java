package net.ralmero;

import java.util.Locale;

/**
 * Turns client names into the keys of their instances.
 */
public class NameNormalizer {
  public static final String DEFAULT_NAME = "default";

  /**
   * @return DEFAULT_NAME for a null or blank name, else the name trimmed and lower-cased.
   */
  public static String normalize(String clientName) {
    if (clientName == null || clientName.trim().isEmpty()) {
      return DEFAULT_NAME;
    }
    return clientName.trim().toLowerCase(Locale.ROOT);
  }
}
