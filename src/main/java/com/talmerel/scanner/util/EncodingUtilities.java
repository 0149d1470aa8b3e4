package com.talmerel.scanner.util;

import java.nio.charset.Charset;

/**
 * Encoding names as a scan stores them: a charset's canonical name, or "systemDefault".
 */
public class EncodingUtilities {

  public static final String SYSTEM_DEFAULT = "systemDefault";

  private EncodingUtilities() {
  }

  /**
   * Returns the canonical name of a supported charset, "systemDefault" for that name in any case,
   * and any other name unchanged, for the caller to refuse.
   */
  public static String createEncoding(String encoding) {
    // A null encoding throws NullPointerException here.
    String name = encoding.trim();
    if (name.equalsIgnoreCase(SYSTEM_DEFAULT)) {
      return SYSTEM_DEFAULT;
    }
    try {
      // Aliases become the canonical name, e.g. "utf8" -> "UTF-8". Illegal and unsupported names
      // both throw IllegalArgumentException subclasses.
      return Charset.forName(name).name();
    } catch (IllegalArgumentException e) {
      return name;
    }
  }

  /**
   * The charset of a stored encoding; null and "systemDefault" give the system's own.
   */
  public static Charset toCharset(String encoding) {
    // The match is exact, so only the form createEncoding returns is read as the default. Any
    // other case is passed to Charset.forName.
    if (encoding == null || encoding.equals(SYSTEM_DEFAULT)) {
      return Charset.defaultCharset();
    }
    return Charset.forName(encoding);
  }
}
