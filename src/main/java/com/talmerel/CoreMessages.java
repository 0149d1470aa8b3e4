/*
 * Looks up core scanner messages by key in a resource bundle and formats them with MessageFormat.
 * A lookup failure is logged and does not throw.
 */
package com.talmerel;

import com.talmerel.scanner.util.GyzrLogger;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of the scanner core, read from com/talmerel/coremessages.properties.
 */
public class CoreMessages {

  private static final String BUNDLE_NAME = "com.talmerel.coremessages"; //$NON-NLS-1$

  private CoreMessages() {
  }

  public static String getString(String key) {
    try {
      return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
    } catch (MissingResourceException e) {
      GyzrLogger.getLogger(CoreMessages.class).error("Missing resource for " + key, e);
      // A missing key comes back wrapped in exclamation marks, so key "a.b" shows as "!a.b!"
      // instead of failing the caller.
      return '!' + key + '!';
    }
  }

  /**
   * Follows MessageFormat rules: {0} takes the first argument, and single quotes escape text.
   */
  public static String format(String pattern, Object... arguments) {
    return MessageFormat.format(pattern, arguments);
  }
}
