/*
 * Resolves message keys to localized text from one resource bundle and caches each loaded bundle
 * by locale. The no-locale getString and format use getLocale(), which is the value given to
 * setLocale or else the system default. Failures are logged, and the key or pattern comes back
 * wrapped in '!' marks instead of an exception.
 */
package com.talmerel.api;

import com.talmerel.CoreMessages;
import com.talmerel.scanner.util.GyzrLogger;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class APIMessages {

  private static final String BUNDLE_NAME = "com.talmerel.api.apimessages"; //$NON-NLS-1$

  private static Map<Locale, ResourceBundle> RESOURCE_BUNDLE_MAP =
      new HashMap<Locale, ResourceBundle>();

  private APIMessages() {
  }

  public static String getString(String key, Locale locale) {
    ResourceBundle rb;
    // A bundle that fails to load is not cached, so each later call for that locale tries the load
    // again and logs again.
    if (RESOURCE_BUNDLE_MAP.containsKey(locale)) {
      rb = RESOURCE_BUNDLE_MAP.get(locale);
    } else {
      rb = getBundle(BUNDLE_NAME, locale);
      if (rb == null) {
        // For example, key "title" yields "!title!" so the missing text shows up in output.
        return '!' + key + '!';
      }
      RESOURCE_BUNDLE_MAP.put(locale, rb);
    }
    String s;
    try {
      s = rb.getString(key);
    } catch (MissingResourceException e) {
      GyzrLogger.getLogger(CoreMessages.class).error("Missing resource for " + key, e);
      s = '!' + key + '!';
    }
    return s;
  }

  private static ResourceBundle getBundle(String bundleName, Locale locale) {
    try {
      return ResourceBundle.getBundle(bundleName, locale);
    } catch (MissingResourceException mre) {
      GyzrLogger.getLogger(CoreMessages.class).error(
          "Missing bundle " + bundleName + " for locale " + locale.getDisplayName(), mre);
      return null;
    }
  }

  /**
   * Null makes getLocale read Locale.getDefault() on each call, so a later change to the default
   * takes effect.
   */
  private static Locale locale = null;

  public static String getString(String key) {
    return getString(key, getLocale());
  }


  /**
   * Returns current Locale for message content.
   * 
   * @return locale if set, system default otherwise
   */
  public static Locale getLocale() {
    return locale == null ? Locale.getDefault() : locale;
  }

  /**
   * Sets optional Locale for message content.
   * 
   * @param locale locale to use, or null for the system default
   */
  public static void setLocale(Locale locale) {
    APIMessages.locale = locale;
  }

  public static String format(String pattern, Object... arguments) {
    // Uses the same locale as getString(key), so number and date arguments match the message
    // language.
    MessageFormat messageFormat = new MessageFormat(pattern, getLocale());
    try {
      return messageFormat.format(arguments);
    } catch (Throwable e) {
      GyzrLogger.getLogger(CoreMessages.class).error("Unable to format pattern " + pattern, e);
      return '!' + pattern + '!';
    }
  }
}
