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

	private static Map<Locale, ResourceBundle> RESOURCE_BUNDLE_MAP = new HashMap<Locale, ResourceBundle>();

	/**
	 * Private constructor to prevent instantiation.
	 */
	private APIMessages() {
	}

	/**
	 * Gets the string.
	 * 
	 * @param key the key
	 * @return the string
	 */
	public static String getString(String key, Locale locale) {
		ResourceBundle rb;
		// Bundles are cached per locale in a HashMap without synchronization; a locale whose
		// bundle fails to load is not cached and is retried on every call.
		if (RESOURCE_BUNDLE_MAP.containsKey(locale)) {
			rb = RESOURCE_BUNDLE_MAP.get(locale);
		} else {
			rb = getBundle(BUNDLE_NAME, locale);
			if (rb == null) {
				// A missing bundle or key yields the key wrapped in exclamation marks, for example
				// "!X!" for key X, instead of throwing.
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
			// Loads BUNDLE_NAME, so the bundleName argument is used only in the log message.
			return ResourceBundle.getBundle(BUNDLE_NAME, locale);
		} catch (MissingResourceException mre) {
			GyzrLogger.getLogger(CoreMessages.class)
					.error("Missing bundle " + bundleName + " for locale " + locale.getDisplayName(), mre);
			return null;
		}
	}

	public static String getString(String key) {
		return getString(key, getLocale());

	}

	static private Locale locale = null;
	public static Locale getLocale() {
		// A null locale means the JVM default, read on every call so later default changes take
		// effect.
		return locale == null ? Locale.getDefault() : locale;
	}

	public static void setLocale(Locale locale) {
		APIMessages.locale = locale;
	}

	public static String format(String pattern, Object... arguments) {
		MessageFormat messageFormat = new MessageFormat(pattern, getLocale());
		try {
			return messageFormat.format(arguments);
		} catch (Throwable e) {
			GyzrLogger.getLogger(CoreMessages.class).error("Unable to format pattern " + pattern, e);
			return new StringBuffer("!").append(pattern).append('!').toString(); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
